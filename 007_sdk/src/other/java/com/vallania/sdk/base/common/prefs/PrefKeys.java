/*
 * Declares the SDK's fixed preference keys, each as a Pref with its default value, plus a shared
 * map from key string to Pref. getPref returns the registered Pref for a key. For keys built at
 * runtime, such as a setting prefix plus a suffix, it creates a Pref with an empty-string default.
 * The static block registers the fixed Prefs so that getPref returns the same instances as the
 * fields.
 */
package com.vallania.sdk.base.common.prefs;

import java.util.concurrent.ConcurrentHashMap;

public abstract class PrefKeys {

    /**
     * The boxed type of the default differs per key (Boolean, String, Long or Integer), and
     * callers cast getValue() to match, as the setting classes here do for String keys.
     */
    public static final Pref doNotSell = new Pref("vallania.do_not_sell", Boolean.FALSE);

    public static final Pref lmt = new Pref("vallania.lmt", Boolean.FALSE);

    public static final Pref uid = new Pref("vallania.uid", "");

    public static final Pref gaid = new Pref("vallania.gaid", "");

    public static final Pref appSetId = new Pref("vallania.appsetid", "");

    public static final Pref userAgent = new Pref("vallania.user_agent", "");

    public static final Pref firstLaunchTime = new Pref("vallania.first_launch_time", 0L);

    /**
     * Consent defaults to true, unlike the other Boolean flags here, which default to false.
     */
    public static final Pref privacyGdprConsent = new Pref("vallania.privacy_gdpr_consent", Boolean.TRUE);
    public static final Pref privacyNotTrackStatus = new Pref("vallania.privacy_not_track_status", Boolean.FALSE);
    public static final Pref privacyCoppaStatus = new Pref("vallania.privacy_coppa_status", 0);

    public static final Pref appSettings = new Pref("vallania.app_settings", "");
    public static final Pref appSettingsLastUpdateTime = new Pref("vallania.app_settings_last_update_time", 0L);

    public static final Pref adFlowConfigVersion = new Pref("vallania.ad_flow_config_version", "1.0");

    public static final Pref currentNoAdFailRequestAdTimes = new Pref("vallania.current_no_ad_fail_request_ad_times", 0);
    public static final Pref lastUpdateNoAdFailRequestAdTime = new Pref("vallania.last_update_no_ad_fail_request_ad_time", 0L);

    public static final Pref blackDevice = new Pref("vallania.black_device", Boolean.FALSE);
    public static final Pref blackDeviceTime = new Pref("vallania.black_device_time", 0L);

    /**
     * A key already present, fixed or runtime, is returned as it is and keeps its original
     * default. Only an unknown key gets a new Pref with an empty-string default.
     */
    public static Pref getPref(String key) {
        if (!prefCache.containsKey(key)) {
            prefCache.put(key, new Pref(key, ""));
        }
        return prefCache.get(key);
    }

    /**
     * Holds the Prefs made by getPref for keys built at runtime, and each fixed key under its key.
     */
    public static final ConcurrentHashMap<String, Pref> prefCache = new ConcurrentHashMap<>();

    /**
     * Holds a JSON array of ad unit keys, which AdUnitInitTask reads. It is declared after
     * prefCache but is still registered by the static block.
     */
    public static final Pref adUnitKeyList = new Pref("vallania.ad_unit_key_list", "");

    /**
     * Followed by the lower-case AdType name, e.g. "vallania.ad_type_setting_banner".
     */
    public static final String adTypeSettingPrefix = "vallania.ad_type_setting_";

    /**
     * No Pref is registered under this prefix up front, so getPref creates any such Pref on first
     * use with an empty-string default.
     */
    public static final String adUnitSettingPrefix = "vallania.ad_unit_setting_";

    static {
        // The static block has to stay below the prefCache initializer, because static
        // initializers run in textual order and prefCache would still be null above it.
        prefCache.put("vallania.do_not_sell", doNotSell);
        prefCache.put("vallania.lmt", lmt);
        prefCache.put("vallania.uid", uid);
        prefCache.put("vallania.gaid", gaid);
        prefCache.put("vallania.appsetid", appSetId);
        prefCache.put("vallania.user_agent", userAgent);
        prefCache.put("vallania.first_launch_time", firstLaunchTime);
        prefCache.put("vallania.privacy_gdpr_consent", privacyGdprConsent);
        prefCache.put("vallania.privacy_not_track_status", privacyNotTrackStatus);
        prefCache.put("vallania.privacy_coppa_status", privacyCoppaStatus);
        prefCache.put("vallania.app_settings", appSettings);
        prefCache.put("vallania.app_settings_last_update_time", appSettingsLastUpdateTime);
        prefCache.put("vallania.ad_flow_config_version", adFlowConfigVersion);
        prefCache.put("vallania.current_no_ad_fail_request_ad_times", currentNoAdFailRequestAdTimes);
        prefCache.put("vallania.last_update_no_ad_fail_request_ad_time", lastUpdateNoAdFailRequestAdTime);
        prefCache.put("vallania.black_device", blackDevice);
        prefCache.put("vallania.black_device_time", blackDeviceTime);
        prefCache.put("vallania.ad_unit_key_list", adUnitKeyList);
    }
}
