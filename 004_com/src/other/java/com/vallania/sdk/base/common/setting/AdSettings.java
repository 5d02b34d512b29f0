/*
 * Caches per-ad-type settings in memory and in shared preferences, and refreshes them from the
 * server when they expire. checkUpdate decides whether a refresh is due, marks the type as
 * fetching and queues a SettingRequest. That request's RequestSettings listener calls
 * onFetchFinished with the parsed response, or with null on failure. onFetchFinished clears the
 * fetching mark, falls back to the cached setting on failure, stamps the update time and writes
 * the result to both the map and preferences. loadFromSp and saveToSp are static helpers keyed by
 * the lowercased ad type name; they log failures instead of throwing.
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.CommonParameter;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceProperty;
import com.vallania.sdk.base.common.prefs.PreferenceStore;
import com.vallania.sdk.base.common.setting.model.AdTypeSettingResponse;
import com.vallania.sdk.base.common.setting.model.BannerSettingResponse;
import com.vallania.sdk.base.common.setting.model.RewardSettingResponse;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.SettingRequest;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告类型设置
 */
public final class AdSettings {

    /**
     * In-memory cache of AdTypeSettingResponse by AdType. getAdTypeSetting fills it lazily with
     * defaults and onFetchFinished replaces entries; nothing in this class fills it from
     * preferences.
     */
    public final ConcurrentHashMap adTypeSettings = new ConcurrentHashMap();

    /**
     * Per-AdType Boolean that is true while a setting request is queued. checkUpdate sets it and
     * onFetchFinished resets it; a missing entry counts as not fetching.
     */
    public final ConcurrentHashMap fetchingFlags = new ConcurrentHashMap();

    /**
     * 从 SP 中获取
     */
    public static AdTypeSettingResponse loadFromSp(AdType adType) {
        AdTypeSettingResponse response = null;
        try {
            // The preference key is the shared prefix plus the lowercased enum name, so
            // AdType.BANNER maps to the prefix followed by "banner"; saveToSp builds the same key.
            PreferenceProperty property = PreferenceKeys.propertyFor(PreferenceKeys.adTypeSettingPrefix + adType.name().toLowerCase());
            if (property != null) {
                response = AdTypeSettingResponse.fromJson((String) property.getValue());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AdTypeSetting] getAdTypeSettingFromSp Failed: ", e));
        }
        // A missing property, unparsable JSON or a null parse result all end here, so the caller
        // gets a default response instead of null.
        if (response == null) {
            response = new AdTypeSettingResponse();
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " getAdTypeSettingFromSp, settingResponse = " + response);

        return response;
    }

    /**
     * 保存设置到 SP 中
     */
    public static void saveToSp(AdType adType, AdTypeSettingResponse response) {
        try {
            PreferenceProperty property = PreferenceKeys.propertyFor(PreferenceKeys.adTypeSettingPrefix + adType.name().toLowerCase());
            // When no property is registered under the key, one is created with an empty default
            // so the first save for a type can still be written.
            if (property == null) {
                property = new PreferenceProperty(PreferenceKeys.adTypeSettingPrefix + adType.name().toLowerCase(), "");
            }
            PreferenceStore.setValue(property, AdTypeSettingResponse.toJson(response));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AdTypeSetting] updateAdTypeSettingToSp Failed: ", e));
        }
    }

    /**
     * 根据 adType 获取这个广告类型的设置
     */
    public final AdTypeSettingResponse getAdTypeSetting(AdType forAdType) {
        // An absent type gets a fresh default stored in the map, so repeated calls return the same
        // object and changes made to it are kept.
        if (!adTypeSettings.containsKey(forAdType)) {
            adTypeSettings.put(forAdType, new AdTypeSettingResponse());
        }
        return (AdTypeSettingResponse) adTypeSettings.get(forAdType);
    }

    /**
     * banner ad type setting
     */
    public final BannerSettingResponse getBannerSetting() {
        AdTypeSettingResponse adTypeSetting = getAdTypeSetting(AdType.BANNER);
        BannerSettingResponse bannerSetting = null;
        if (adTypeSetting != null) {
            // The banner part is created on the cached response itself, so later callers and
            // checkUpdate see the same instance.
            if (adTypeSetting.bannerSetting == null) {
                adTypeSetting.bannerSetting = new BannerSettingResponse();
            }
            bannerSetting = adTypeSetting.bannerSetting;
        }
        if (bannerSetting == null) {
            bannerSetting = new BannerSettingResponse();
        }
        return bannerSetting;
    }

    /**
     * 检查不同 ad type 的设置更新
     * @param adType adType
     */
    public final void checkUpdate(AdType adType) {

        // Flagged devices return before any request, so their cached settings are never refreshed
        // here.
        if (AppSettingHolder.instance.isBlackDevice()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, is black device, return");
            return;
        }

        AdTypeSettingResponse adTypeSetting = getAdTypeSetting(adType);
        if (adTypeSetting != null) {
            if (adType == AdType.REWARDED_VIDEO) {
                // 激励广告
                RewardSettingResponse rewardSetting = adTypeSetting.rewardSetting;
                // The set time is in seconds and lastUpdateTime in milliseconds. With
                // rewardSetTime 600 and lastUpdateTime T, the setting stays fresh until T + 600000
                // ms, and only after that does the code go on to fetch.
                if (rewardSetting.rewardSetTime * 1000L + rewardSetting.lastUpdateTime >= System.currentTimeMillis()) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, but not expired, return");
                    return;
                }
            } else if (adType == AdType.BANNER) {
                // banner 广告
                BannerSettingResponse bannerSetting = adTypeSetting.bannerSetting;
                // A cached response without a banner part counts as fresh, so no banner request is
                // made until a banner part exists, for example one created by getBannerSetting.
                if (bannerSetting == null ||
                        bannerSetting.bannerSetTime * 1000L + bannerSetting.lastUpdateTime >= System.currentTimeMillis()) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, but not expired, return");
                    return;
                }
            } else {
                // Ad types other than rewarded video and banner stop here whenever a cached entry
                // is found, so they are not refreshed.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, but not expired, return");
                return;
            }
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, and adtypesettings is expired");

        // 检查正在请求中
        Boolean isFetching = (Boolean) fetchingFlags.get(adType);
        // A true flag means a request for this type is still queued; returning avoids a second
        // request until onFetchFinished clears it.
        if (isFetching != null && isFetching) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, but is fetching, return");
            return;
        }

        // 标记正在请求中
        fetchingFlags.put(adType, true);

        Context context = AppContextHolder.getInstance().getContext();
        CommonParameter commonParameter = new CommonParameter(CommonConstants.getAdTypeSetting());
        // The request body carries the ad type's value field, not the name used for the preference
        // key.
        commonParameter.addBody("ad_type", adType.value);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, start fetching");
        // RequestSettings holds this instance and the ad type and calls onFetchFinished on both
        // success and failure, which is what resets the fetching flag.
        SettingRequest settingRequest = new SettingRequest(context, commonParameter, new RequestSettings(this, adType));
        Networking.getSettingRequestQueue().add(settingRequest);
    }

    /**
     * 请求完成后的回调
     */
    public final void onFetchFinished(AdType adType, AdTypeSettingResponse response) {
        try {
            // 标记请求结束
            fetchingFlags.put(adType, false);

            if (response == null) {
                // 请求失败 用旧的设置 更新下设置时间
                response = (AdTypeSettingResponse) adTypeSettings.get(adType);
            }

            if (response != null) {
                // Both timestamps are renewed because checkUpdate measures expiry from them; a
                // response without a banner part keeps none.
                response.rewardSetting.lastUpdateTime = System.currentTimeMillis();
                BannerSettingResponse bannerSetting = response.bannerSetting;
                if (bannerSetting != null) {
                    bannerSetting.lastUpdateTime = System.currentTimeMillis();
                }
                // 缓存到内存里
                adTypeSettings.put(adType, response);
                // 缓存到 sp 中
                saveToSp(adType, response);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AdTypeSetting] onFetchFinished Failed: ", e));
        }
    }
}
