/*
 * Collects the attributes of one tracking event into public fields and two free-form maps. The
 * context constructor fills fields from ComponentContext keys, from the ad-type settings of the
 * context's default AdModel and from the AdResponse stored under "show_ad". The three-argument
 * constructor runs it first and then overwrites fields with non-empty values from an explicit
 * AdResponse. Both catch any Exception, log it and keep the fields set up to that point. Callers
 * then add pairs to dataMap or extraDataMap through putData, putExtraData or their aliases, each
 * returning this for chaining.
 */
package com.vallania.sdk.track;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.AdTypeSettingManager;
import com.vallania.sdk.base.common.setting.model.AdSettingModel;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.mobileads.adflow.AdModel;

import java.util.HashMap;

public class TrackEventData {
    
    public  String requestId;
    /**
     * -1 without a context, 1 when "biddingRequestId" is non-empty, otherwise the Integer under
     * "is_hb", or 0 when that key is absent.
     */
    public  int    hbFlag;
    public  String adTemplateId;
    
    public        String                    eventName; // 数据存储前缀
    public        String                    adSessionId; // 会话ID
    public        String                    mediation; // mediation
    public        String                    clientId; // 客户端ID(用户唯一标识)
    public        String                    adUnitId; // a_id
    public        String                    adGroupId; // ag_id
    /**
     * 0 for an empty or unknown ad type string, otherwise 1 to 7 as mapped in the constructors.
     */
    public        int                       adTypeCode; // adType
    public        String                    templateStyleId; // ts_styleid
    public        String                    tag;
    public        String                    endcard1Id; // ec1_id
    public        String                    endcard2Id; // ec2_id
    public        String                    dsp; // dsp
    public        String                    crid; // crid
    public        String                    adomain; // domain
    public        int                       mraid; // inter_type
    public        String adTypeTestIds; // at_test_id
    public        String testGroup; // at_group
    public        int                       accessoryType; // accessoryType
    public        int                       buttonAnimationType; // buttonAnimations
    public        String                    size; // creativeSize
    /**
     * 1 only when the context holds Boolean true under "is_auto_load".
     */
    public  int                       autoLoad; // 是否自动加载标记
    /**
     * Written by putData and its aliases; never null, because every constructor creates it
     * directly or through another constructor.
     */
    public  final HashMap<String, Object>     dataMap; // 数据缓存
    /**
     * Written by putExtraData and its aliases; created in every constructor like dataMap.
     */
    public  final HashMap<String, Object>     extraDataMap; // 数据缓存
    /**
     * -1 unless the AdResponse constructor copies a value from its response.
     */
    public  int                       campaignType; // campaignType
    public  String extraInfo; // cache_id
    public  String unusedTag; // ad_from
    public  String settingValue; // unitsetting_test_ids
    /**
     * Copied from "recovered_from_database" in the context; false when the key is absent.
     */
    public  boolean                           recoveredFromDatabase; // 是否从数据库捞起来的数据
    public  String                            recoveryScene; // 捞起来的场景
    
    /** An empty event, filled field by field (the stored {@link TrackEvent} read back). */
    protected TrackEventData() {
        // Only campaignType and the two maps are set; every other field keeps its Java default.
        campaignType = -1;
        dataMap = new HashMap<>();
        extraDataMap = new HashMap<>();
    }

    /** The same event with the arguments in the order some callers use. */
    public TrackEventData(String dataBasePrefix, ComponentContext componentContext) {
        this(componentContext, dataBasePrefix);
    }

    /**
     * Builds the event from a context; a null context still yields eventName, a session id built
     * from the prefix, autoLoad 0 and hbFlag -1.
     */
    public TrackEventData(ComponentContext componentContext, String dataBasePrefix) {
        campaignType = -1;                   // 初始化campaignType为-1
        dataMap = new HashMap<>();      // 初始化存储
        extraDataMap = new HashMap<>();
        autoLoad = 0;                       // 初始化默认为手动加载
        try {
            // 数据存储前缀
            if (!TextUtils.isEmpty(dataBasePrefix)) {
                // eventName stays null when the prefix is null or empty.
                eventName = dataBasePrefix;
            }
            // mediation
            if (componentContext != null) {
                // Mediation and the session id come from the context when there is one; otherwise
                // the session id is built from the prefix, so "show" gives "show_session_id" and a
                // null prefix gives "null_session_id".
                mediation = (String) componentContext.get("mediation");
            }
            // 会话
            adSessionId = componentContext == null ? dataBasePrefix + "_" + "session_id" : (String) componentContext.get("adSessionId");
            // 是否为自动加载
            boolean isAutoLoad = false;
            if (componentContext != null && componentContext.containsKey("is_auto_load")) {
                // The cast expects a Boolean; a null or other value type throws, and the outer
                // catch stops filling every later field.
                isAutoLoad = (Boolean) componentContext.get("is_auto_load");
            }
            autoLoad = isAutoLoad ? 1 : 0;
            // With no context there is nothing more to read, so hbFlag becomes -1 and the rest is
            // skipped.
            if (componentContext == null) {
                hbFlag = -1;
                return;
            }
            AdModel adModel = (AdModel) componentContext.get("default_ad_model");
            if (adModel != null) {
                AdType adType = AdType.from(adModel.type);
                AdTypeSettingManager adTypeSettingManager = AdSettingManager.adTypeSettingManager;
                // Starts empty, so a missing setting or a failed lookup leaves adTypeTestIds as an
                // empty string.
                String testIds = "";
                try {
                    AdSettingModel adSettingModel = adTypeSettingManager.getSetting(adType);
                    if (adSettingModel != null)
                        testIds = adSettingModel.testIds;
                } catch(Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdTypeSetting] getAdTypeSettingTestIds Failed: " + e);
                }
                // Unlike the test ids, the test group lookup below has no catch of its own, so an
                // exception there skips every later step, including hbFlag and requestId.
                this.adTypeTestIds = testIds;
                
                // test group
                testGroup = AdSettings.instance.getAdSetting(adType, adModel.getAdUnitId()).testGroup;
            }
            // requestId
            String biddingRequestId;
            // Read before the response so it can set hbFlag here and also act as the requestId
            // fallback at the end.
            biddingRequestId = (String) componentContext.get("biddingRequestId");
            if (!TextUtils.isEmpty(biddingRequestId)) {
                hbFlag = 1;
            } else {
                if (componentContext.containsKey("is_hb")) {
                    // Cast to Integer; a value of any other type throws into the outer catch.
                    hbFlag = (Integer) componentContext.get("is_hb");
                } else {
                    hbFlag = 0;
                }
            }
            // AdResponse
            AdResponse response = (AdResponse) componentContext.get("show_ad");
            // Without a response only adUnitId is filled, taken from the default ad model.
            if (response == null) {
                AdModel adModel1 = (AdModel) componentContext.get("default_ad_model");
                if (adModel1 != null) {
                    adUnitId = adModel1.getAdUnitId();
                }
            } else {
                if (!TextUtils.isEmpty(response.getRequestId())) {
                    requestId = response.getRequestId();
                }
                if (!TextUtils.isEmpty(response.getAdType())) {
                    String adType = response.getAdType();
                    int     adT;
                    if (!TextUtils.isEmpty(adType)) {
                        // Maps the response's type string to a code, so "reward" gives 3 and
                        // "banner-video" gives 5; any unlisted string gives 0.
                        switch (adType) {
                            case "interstitial-video": adT = 2; break;
                            case "interstitial-banner": adT = 1; break;
                            case "reward": adT = 3; break;
                            case "banner": adT = 4; break;
                            case "banner-video": adT = 5; break;
                            case "native-video": adT = 6; break;
                            case "native-image": adT = 7; break;
                            default: adT = 0;
                        }
                    } else {
                        adT = 0;
                    }
                    adTypeCode = adT;
                }
                if (!TextUtils.isEmpty(response.getAdGroupId())) {
                    adGroupId = response.getAdGroupId();
                }
                if (!TextUtils.isEmpty(response.getDsp())) {
                    dsp = response.getDsp();
                }
                // crid
                if (!TextUtils.isEmpty(response.getCrid())) {
                    crid = response.getCrid();
                }
                //domain
                if (!TextUtils.isEmpty(response.getAdomain())) {
                    adomain = response.getAdomain();
                }
                // adUnitId
                if (!TextUtils.isEmpty(response.getAdUnitId())) {
                    adUnitId = response.getAdUnitId();
                }
                // adTemplateId
                adTemplateId = String.valueOf(response.getAdTemplateId());
                // templateStyleId
                if (!TextUtils.isEmpty(response.getTemplateStyleId())) {
                    templateStyleId = response.getTemplateStyleId();
                }
                // template data
                if (response.getTemplateData() != null) {
                    accessoryType = response.getTemplateData().getAccessoryType();
                    buttonAnimationType = response.getTemplateData().getButtonAnimationType();
                }
                // endcard id
                endcard1Id = String.valueOf(response.getEndcard1Id());
                endcard2Id = String.valueOf(response.getEndcard2Id());
                
                // MRAID Type
                mraid = response.getMraid();
                // creativeSize
                if (response.isBannerAdType() || response.isBannerVideoAdType()) {
                    int creativeWidth = response.getRenderWidth();
                    int creativeHeight = response.getRenderHeight();
                    // Only banner and banner-video responses get a size, written as width*height,
                    // so 320 and 50 give "320*50".
                    size = creativeWidth + "*" + creativeHeight ;
                }
            }
            // Cast to boolean, so a null or non-Boolean value throws into the outer catch.
            if (componentContext.containsKey("recovered_from_database")) {
                recoveredFromDatabase = (boolean) componentContext.get("recovered_from_database");
            }
            // 捞起来的场景
            if (componentContext.containsKey("recovery_scene")) {
                recoveryScene = (String) componentContext.get("recovery_scene");
            }
            // 没有requestId时使用biddingRequestId
            if (TextUtils.isEmpty(requestId) && !TextUtils.isEmpty(biddingRequestId)) {
                // The bidding id is used only when the response supplied no requestId.
                requestId = biddingRequestId;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackEventData] compose data failed:" + e.getMessage());
        }
    }
    
    /**
     * Runs the context constructor, then overwrites fields with non-empty values from adResponse,
     * so empty values keep what the context's "show_ad" response gave. accessoryType,
     * buttonAnimationType, hbFlag and the other context-only fields are left as the first pass set
     * them.
     */
    public TrackEventData(AdResponse adResponse, ComponentContext context, String storePrefix) {
        this(context, storePrefix);
        // A null response leaves the event as the context constructor built it, with campaignType
        // still -1.
        if (adResponse == null) {
            return;
        }
        try {
            // adgroup
            if (!TextUtils.isEmpty(adResponse.getAdGroupId())) {
                adGroupId = adResponse.getAdGroupId();
            }
            // adType
            if (!TextUtils.isEmpty(adResponse.getAdType())) {
                String adType = adResponse.getAdType();
                int     adT;
                if (!TextUtils.isEmpty(adType)) {
                    switch (adType) {
                        case "interstitial-video": adT = 2; break;
                        case "interstitial-banner": adT = 1; break;
                        case "reward": adT = 3; break;
                        case "banner": adT = 4; break;
                        case "banner-video": adT = 5; break;
                        case "native-video": adT = 6; break;
                        case "native-image": adT = 7; break;
                        default: adT = 0;
                    }
                } else {
                    adT = 0;
                }
                adTypeCode = adT;
            }
            //requestId
            if (!TextUtils.isEmpty(adResponse.getRequestId())) {
                // Replaces any requestId from the context, including the bidding id fallback.
                requestId = adResponse.getRequestId();
            }
            //dsp
            if (!TextUtils.isEmpty(adResponse.getDsp())) {
                dsp = adResponse.getDsp();
            }
            // crid
            if (!TextUtils.isEmpty(adResponse.getCrid())) {
                crid = adResponse.getCrid();
            }
            //domain
            if (!TextUtils.isEmpty(adResponse.getAdomain())) {
                adomain = adResponse.getAdomain();
            }
            // adUnitId
            if (!TextUtils.isEmpty(adResponse.getAdUnitId())) {
                adUnitId = adResponse.getAdUnitId();
            }
            // templateStyleId
            if (!TextUtils.isEmpty(adResponse.getTemplateStyleId())) {
                templateStyleId = adResponse.getTemplateStyleId();
            }
            // adTemplateId
            adTemplateId = String.valueOf(adResponse.getAdTemplateId());
            // MRAID Type
            mraid = adResponse.getMraid();
            // endcard id
            endcard1Id = String.valueOf(adResponse.getEndcard1Id());
            endcard2Id = String.valueOf(adResponse.getEndcard2Id());
            // creativeSize
            if (adResponse.isBannerAdType() || adResponse.isBannerVideoAdType()) {
                int creativeWidth = adResponse.getRenderWidth();
                int creativeHeight = adResponse.getRenderHeight();
                size = creativeWidth + "*" + creativeHeight ;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackEventData] compose data failed:" + e.getMessage());
        }
        // This runs outside the try, so campaignType is copied even when a step above failed;
        // adResponse cannot be null here because of the early return.
        campaignType = adResponse.getCampaignType();
    }
    
    /**
     * Ignores a null or empty key; a repeated key overwrites the earlier value, and a null value
     * is stored as it is.
     */
    public TrackEventData putExtraData(String key, Object value) {
        try {
            if (TextUtils.isEmpty(key)) {
                return this;
            }
            extraDataMap.put(key, value);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackEventData] add data failed:" + e.getMessage());
        }
        return this;
    }
    
    /**
     * Same rules as putExtraData, but the pair goes into dataMap.
     */
    public TrackEventData putData(String key, Object value) {
        try {
            if (TextUtils.isEmpty(key)) {
                return this;
            }
            dataMap.put(key, value);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackEventData] add data failed:" + e.getMessage());
        }
        return this;
    }

    /** {@link #putData} under the name some callers use. */
    public TrackEventData putParam(String key, Object value) {
        return putData(key, value);
    }

    /** {@link #putData} under the name some callers use. */
    public TrackEventData setData(String key, Object value) {
        return putData(key, value);
    }

    /** {@link #putData} under the name the track helper uses. */
    public TrackEventData put(String key, Object value) {
        return putData(key, value);
    }

    /** {@link #putData} under the name the track helper uses. */
    public TrackEventData putValue(String key, Object value) {
        return putData(key, value);
    }

    /** {@link #putExtraData} under the name most callers use. */
    public TrackEventData putExtra(String key, Object value) {
        return putExtraData(key, value);
    }

    /** {@link #putData} under the name some callers use. */
    public TrackEventData addParam(String key, Object value) {
        return putData(key, value);
    }
    /** {@link #putData} under the names other callers use. */
    public TrackEventData addData(String key, Object value) {
        return putData(key, value);
    }

    /**
     * Stores the value unchanged under key; it is not converted to a String.
     */
    public TrackEventData putString(String key, Object value) {
        return putData(key, value);
    }

    public TrackEventData append(String key, Object value) {
        return putData(key, value);
    }

    /**
     * The boolean is boxed to a Boolean before it is stored in dataMap.
     */
    public TrackEventData addBooleanParam(String key, boolean value) {
        return putData(key, value);
    }

    /** {@link #putExtraData} under the name the end card presenter uses. */
    public TrackEventData addExtra(String key, Object value) {
        return putExtraData(key, value);
    }
}
