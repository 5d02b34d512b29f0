/*
 * Keeps one AdTypeSetting per AdType in memory, persists each one as JSON in preferences, and
 * refreshes it from the server when its cached part has expired. Callers read through
 * getAdTypeSetting or the typed getters, which fall back to blank or DEFAULT settings instead of
 * returning null. refreshIfExpired checks the device block flag, the expiry time and a per-type
 * fetching flag before it queues a SettingRequest with a SettingCallback. onFetchFinished clears
 * the flag, applies defaults, stores the result in memory and writes it to preferences. Loading
 * from preferences is static and separate from the in-memory map.
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.ParamRequest;
import com.vallania.sdk.base.common.prefs.Pref;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.base.common.setting.model.AdTypeSetting;
import com.vallania.sdk.base.common.setting.model.BannerSetting;
import com.vallania.sdk.base.common.setting.model.NativeSetting;
import com.vallania.sdk.base.common.setting.model.RewardedVideoSetting;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.SettingRequest;

import java.util.concurrent.ConcurrentHashMap;

public final class AdTypeSettingManager {

    /**
     * Filled lazily by getAdTypeSetting and replaced by onFetchFinished; nothing in this class
     * loads it from preferences.
     */
    public final ConcurrentHashMap<AdType, AdTypeSetting> adTypeSettings;

    /**
     * True while a request for that type is queued; an absent or false entry lets refreshIfExpired
     * start one.
     */
    public final ConcurrentHashMap<AdType, Boolean> fetchingFlags;

    public AdTypeSettingManager() {
        this.adTypeSettings = new ConcurrentHashMap<>();
        this.fetchingFlags = new ConcurrentHashMap<>();
    }

    /**
     * Never returns null: both a parse exception and a null parse result end in a fresh
     * AdTypeSetting.
     */
    public static AdTypeSetting loadAdTypeSettingFromSp(AdType type) {

        AdTypeSetting setting = null;

        try {
            // The key is the prefix plus the lower-case type name; AdType.BANNER reads
            // "vallania.ad_type_setting_banner".
            Pref pref = PrefKeys.getPref(PrefKeys.adTypeSettingPrefix + type.name().toLowerCase());
            if (pref != null) {
                // The cast relies on the stored value being a String, as the default that getPref
                // gives runtime keys is.
                setting = AdTypeSetting.fromJson((String) pref.getValue());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [AdTypeSetting] getAdTypeSettingFromSp Failed: ", e));
        }

        if (setting == null) setting = new AdTypeSetting();

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, type + " getAdTypeSettingFromSp, settingResponse = " + setting);

        return setting;

    }

    /**
     * Uses the same key as loadAdTypeSettingFromSp, so a saved setting is what the next load
     * reads; write failures are only logged.
     */
    public static void saveAdTypeSettingToSp(AdType type, AdTypeSetting setting) {
        try {
            String key = PrefKeys.adTypeSettingPrefix + type.name().toLowerCase();
            Pref prefKey = PrefKeys.getPref(key);
            if (prefKey == null) prefKey = new Pref(key, "");
            PrefsWriter.write(prefKey, AdTypeSetting.toJson(setting));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [AdTypeSetting] updateAdTypeSettingToSp Failed: ", e));
        }
    }

    /**
     * Inserts a blank AdTypeSetting on first use, so later calls share that instance until
     * onFetchFinished replaces it.
     */
    public final AdTypeSetting getAdTypeSetting(AdType adType) {
        if (!adTypeSettings.containsKey(adType)) {
            adTypeSettings.put(adType, new AdTypeSetting());
        }
        return adTypeSettings.get(adType);
    }

    public final RewardedVideoSetting getRewardedVideoSetting() {

        AdTypeSetting adTypeSetting = getAdTypeSetting(AdType.REWARDED_VIDEO);

        RewardedVideoSetting rewardedVideoSetting = null;
        if (adTypeSetting != null) rewardedVideoSetting = adTypeSetting.rewardedVideoSetting;
        // A missing sub-setting falls back to the shared DEFAULT, so callers get a usable object
        // before any fetch; the banner and native getters follow the same pattern.
        if (rewardedVideoSetting == null)
            rewardedVideoSetting = RewardedVideoSetting.DEFAULT;

        return rewardedVideoSetting;

    }

    public final BannerSetting getBannerSetting() {

        AdTypeSetting adTypeSetting = getAdTypeSetting(AdType.BANNER);

        BannerSetting bannerSetting = null;
        if (adTypeSetting != null)
            bannerSetting = adTypeSetting.bannerSetting;
        if (bannerSetting == null)
            bannerSetting = BannerSetting.DEFAULT;
        return bannerSetting;

    }

    public final NativeSetting getNativeSetting() {

        AdTypeSetting adTypeSetting = getAdTypeSetting(AdType.NATIVE);

        NativeSetting nativeSetting = null;
        if (adTypeSetting != null)
            nativeSetting = adTypeSetting.nativeSetting;
        if (nativeSetting == null)
            nativeSetting = NativeSetting.DEFAULT;
        return nativeSetting;

    }

    public final void refreshIfExpired(AdType adType) {

        // A blocked device never starts a fetch, so its settings stay whatever is in memory.
        if (SettingsHolder.deviceChecker.isBlackDevice()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, is black device, return");
            return;
        }

        // Expiry scales lastUpdateTime by 1000, treating it as seconds, adds cacheDuration as
        // milliseconds and compares the sum with the current time. For example, lastUpdateTime
        // 1,700,000,000 and cacheDuration 3,600,000 expire at 1,700,003,600,000 ms. A null
        // sub-setting counts as expired, and any AdType other than the four checked stays not
        // expired, so no fetch starts for it.
        boolean expired = false;
        AdTypeSetting adTypeSetting = getAdTypeSetting(adType);
        if (adTypeSetting != null) {
            if (adType == AdType.REWARDED_VIDEO) {
                if (adTypeSetting.rewardedVideoSetting == null || adTypeSetting.rewardedVideoSetting.lastUpdateTime * 1000L + adTypeSetting.rewardedVideoSetting.cacheDuration < System.currentTimeMillis()) {
                    expired = true;
                }
            } else if (adType == AdType.INTERSTITIAL) {
                if (adTypeSetting.interstitialSetting == null || adTypeSetting.interstitialSetting.lastUpdateTime * 1000L + adTypeSetting.interstitialSetting.cacheDuration < System.currentTimeMillis()) {
                    expired = true;
                }
            } else if (adType == AdType.BANNER) {
                if (adTypeSetting.bannerSetting == null || adTypeSetting.bannerSetting.lastUpdateTime * 1000L + adTypeSetting.bannerSetting.cacheDuration < System.currentTimeMillis()) {
                    expired = true;
                }
            } else if (adType == AdType.NATIVE) {
                if (adTypeSetting.nativeSetting == null || adTypeSetting.nativeSetting.lastUpdateTime * 1000L + adTypeSetting.nativeSetting.cacheDuration < System.currentTimeMillis()) {
                    expired = true;
                }
            }
        } else {
            expired = true;
        }

        if (!expired) {

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, but not expired, return");

            return;

        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, and adtypesettings is expired");

        Boolean fetching = fetchingFlags.get(adType);
        // The flag stays true until onFetchFinished, so repeated calls return here while a request
        // for that type is queued.
        if (fetching != null && fetching) {

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, but is fetching, return");

            return;
        }

        fetchingFlags.put(adType, true);

        Context context = AppContextHolder.getInstance().getContext();

        ParamRequest request = new ParamRequest(CommonConstants.getAdTypeSetting());
        // The request body carries adType.id, while the preference key uses the lower-case enum
        // name.
        request.addBody("ad_type", adType.id);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, start fetching");

        // SettingCallback receives this manager and the type so that the response can be matched
        // back to that type.
        SettingRequest setRequest = new SettingRequest(context, request, new SettingCallback(this, adType));

        Networking.getSettingRequestQueue().add(setRequest);

    }

    public final void onFetchFinished(AdType adType, AdTypeSetting result) {
        try {
            // The flag is cleared first, so a later refresh can run even if storing the result
            // throws.
            fetchingFlags.put(adType, false);
            // Without a result, the current in-memory setting is given defaults again and saved
            // again; if that is also missing, nothing changes.
            if (result == null) result = adTypeSettings.get(adType);
            if (result != null) {
                // Defaults are applied before the setting appears in the map and before it is
                // persisted.
                result.applyDefaults();
                adTypeSettings.put(adType, result);

                saveAdTypeSettingToSp(adType, result);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [AdTypeSetting] onFetchFinished Failed: ", e));
        }
    }

}
