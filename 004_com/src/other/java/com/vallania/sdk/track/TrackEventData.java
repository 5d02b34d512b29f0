/*
 * Collects the fields attached to one tracking event. The constructors read ad and session details
 * out of a ComponentContext and, optionally, an AdResponse, and putParam and putExtra then add
 * key/value pairs to two separate maps. The two-argument constructor does all of its context work
 * inside one try block, so a bad cast or a thrown exception stops filling at that step and is only
 * logged; fields not yet set keep their defaults. The three-argument constructor runs it first and
 * then overwrites fields with non-empty values from the given AdResponse. Both put methods return
 * the same object, so calls can be chained.
 */
package com.vallania.sdk.track;

import android.text.TextUtils;

import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;

import java.util.HashMap;

public final class TrackEventData {
    public String mediation;
    public String placement;
    public String adUnitId;
    public String requestId;
    public String sessionId;
    /**
     * 0 when the ad type string is absent or not one of the listed names, otherwise 1 to 5 as
     * mapped in the constructors.
     */
    public int adTypeCode;
    public String adGroupId;
    public String dsp;
    public String crid;
    public String bidToken;
    /**
     * -1 when no context was given, 1 when the context holds a non-empty bidToken, otherwise the
     * context's is_hb value or 0.
     */
    public int headerBidding;
    public String playTemplateId;
    public String endCardTemplateId;
    public String tag;
    /**
     * Filled only by putParam and kept apart from extras, which only putExtra fills; both are raw
     * maps, so keys and values are untyped.
     */
    public final HashMap params = new HashMap<>();
    public final HashMap extras = new HashMap<>();
    /**
     * 1 only when the context holds is_auto_load set to true, else 0.
     */
    public int autoLoad = 0;
    public String appTestIds;
    public boolean recoveredFromDatabase;
    public String recoveryScene;

    public TrackEventData(ComponentContext componentContext, String tag) {
        try {
            if (!TextUtils.isEmpty(tag)) {
                // A null or empty tag leaves this.tag null, though sessionId below still
                // concatenates the raw argument.
                this.tag = tag;
            }
            if (componentContext != null) {
                this.mediation = (String) componentContext.get("mediation");
            }
            // Without a context the id is built from the tag, e.g. tag "dnt_status" gives
            // "dnt_status_session_id"; a null tag gives "null_session_id" through string
            // concatenation.
            this.sessionId = componentContext == null ? tag + "_session_id" : (String) componentContext.get("adSessionId");
            // A missing key counts as false; a present key holding null or a non-Boolean throws
            // here, and the remaining fields stay unset.
            this.autoLoad = ((componentContext != null && componentContext.has("is_auto_load") ? (Boolean) componentContext.get("is_auto_load") : false)) ? 1 : 0;
            AppSettingManager appSettingManager = AppSettingHolder.manager;
            // The settings task is handed to ExecutorManager first, and appTestIds is then read
            // from appSettingManager.settings as they stand when the call returns.
            ExecutorManager.executeLight(new AppSettingInitTask(appSettingManager, false, "appSettingTestIds"), "AppSetting_checkUpdate");
            this.appTestIds = appSettingManager.settings.testIds;
            // With no context there is nothing more to read: headerBidding gets the -1 marker and
            // every field not set above keeps its default.
            if (componentContext == null) {
                this.headerBidding = -1;
                return;
            }

            // A non-empty bidToken wins over is_hb; is_hb must hold an Integer, because the cast
            // unboxes it, or the constructor stops here.
            if (TextUtils.isEmpty((String) componentContext.get("bidToken"))) {
                if (componentContext.has("is_hb")) {
                    this.headerBidding = (int) componentContext.get("is_hb");
                } else {
                    this.headerBidding = 0;
                }
            } else {
                this.headerBidding = 1;
            }
            // show_ad supplies the ad details; without it only the adUnitId of default_ad_model is
            // taken, and only when that model exists.
            AdResponse response = (AdResponse) componentContext.get("show_ad");
            if (response == null) {
                AdFlowModel model = (AdFlowModel) componentContext.get("default_ad_model");
                if (model != null) {
                    this.adUnitId = model.getAdUnitId();
                }
            } else {
                if (!TextUtils.isEmpty(response.getRequestId())) {
                    requestId = response.getRequestId();
                }
                // Maps the ad type string to a code, e.g. "reward" gives 3, while any unlisted
                // string leaves 0.
                int adType = 0;
                if (!TextUtils.isEmpty(response.getAdType())){
                    String adTypeValue = response.getAdType();
                    if (!TextUtils.isEmpty(adTypeValue)){
                        switch (adTypeValue){
                            case "interstitial-banner":
                                adType = 1;
                                break;
                            case "interstitial-video":
                                adType = 2;
                                break;
                            case "reward":
                                adType = 3;
                                break;
                            case "banner":
                                adType = 4;
                                break;
                            case "banner-video":
                                adType = 5;
                                break;
                        }
                    }
                }
                this.adTypeCode = adType;
                // Each copy below happens only for a non-empty value, so an empty string from the
                // response leaves the field null.
                if (!TextUtils.isEmpty(response.getAdGroupId())) {
                    this.adGroupId = response.getAdGroupId();
                }

                if (!TextUtils.isEmpty(response.getDsp())) {
                    this.dsp = response.getDsp();
                }
                if (!TextUtils.isEmpty(response.getCrid())) {
                    this.crid = response.getCrid();
                }
                if (!TextUtils.isEmpty(response.getAdUnitId())) {
                    this.adUnitId = response.getAdUnitId();
                }

                if (!TextUtils.isEmpty(response.getPlayTemplateId())) {
                    this.playTemplateId = response.getPlayTemplateId();
                }
                if (!TextUtils.isEmpty(response.getEndCardTemplateId())) {
                    this.endCardTemplateId = response.getEndCardTemplateId();
                }
            }

            // Both recovery keys are optional; when absent, recoveredFromDatabase stays false and
            // recoveryScene stays null.
            if (componentContext.has("recovered_from_database")) {
                this.recoveredFromDatabase = (Boolean) componentContext.get("recovered_from_database");
            }

            if (componentContext.has("recovery_scene")) {
                this.recoveryScene = (String) componentContext.get("recovery_scene");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackEventData] compose data failed:" + e.getMessage());
        }
    }

    /**
     * Only the delegated context part is guarded: an exception from the adResponse getters below
     * is not caught and reaches the caller.
     */
    public TrackEventData(AdResponse adResponse, ComponentContext componentContext, String tag) {
        this(componentContext, tag);
        // A null response leaves the result identical to what the two-argument constructor built.
        if (adResponse == null) {
            return;
        }
        // Non-empty values from this response override those already taken from the context's
        // show_ad response.
        if (!TextUtils.isEmpty(adResponse.getAdGroupId())) {
            this.adGroupId = adResponse.getAdGroupId();
        }
        // adTypeCode is replaced only when this response names a type; an unlisted name then
        // resets it to 0, even if show_ad had given a code.
        if (!TextUtils.isEmpty(adResponse.getAdType())){
            String adTypeValue = adResponse.getAdType();
            int adType = 0;
            if (!TextUtils.isEmpty(adTypeValue)){
                switch (adTypeValue){
                    case "interstitial-banner":
                        adType = 1;
                        break;
                    case "interstitial-video":
                        adType = 2;
                        break;
                    case "reward":
                        adType = 3;
                        break;
                    case "banner":
                        adType = 4;
                        break;
                    case "banner-video":
                        adType = 5;
                        break;
                }
            }
            this.adTypeCode = adType;
        }

        if (!TextUtils.isEmpty(adResponse.getRequestId())) {
            this.requestId = adResponse.getRequestId();
        }
        if (!TextUtils.isEmpty(adResponse.getDsp())) {
            this.dsp = adResponse.getDsp();
        }
        if (!TextUtils.isEmpty(adResponse.getCrid())) {
            this.crid = adResponse.getCrid();
        }
        if (!TextUtils.isEmpty(adResponse.getAdUnitId())) {
            this.adUnitId = adResponse.getAdUnitId();
        }

        if (!TextUtils.isEmpty(adResponse.getPlayTemplateId())) {
            this.playTemplateId = adResponse.getPlayTemplateId();
        }
        if (!TextUtils.isEmpty(adResponse.getEndCardTemplateId())) {
            this.endCardTemplateId = adResponse.getEndCardTemplateId();
        }
    }

    /**
     * Null or empty keys are skipped silently; any value, including null, is stored as given, and
     * a repeated key replaces the earlier value.
     */
    public final TrackEventData putParam(String key, Object value) {
        try {
            if (!TextUtils.isEmpty(key)) {
                this.params.put(key, value);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackEventData] add data failed:" + e.getMessage());
        }
        // Returns this even when the key was skipped, so a chain of calls never breaks.
        return this;
    }

    /**
     * Same rules as putParam, but the pair goes into extras.
     */
    public final TrackEventData putExtra(String key, Object value) {
        try {
            if (!TextUtils.isEmpty(key)) {
                this.extras.put(key, value);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackEventData] add data failed:" + e.getMessage());
        }
        return this;
    }
}
