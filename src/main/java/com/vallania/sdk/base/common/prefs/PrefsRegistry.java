/*
 * Central list of preference keys, each wrapped in a PrefsEntry whose default sets its stored
 * type. A cache holds entries created on demand for keys built at runtime, such as the per-ad-type
 * settings.
 */
package com.vallania.sdk.base.common.prefs;

import java.util.concurrent.ConcurrentHashMap;

public abstract class PrefsRegistry {

   /**
    * The quoted default makes these String entries, read and written with getString and putString.
    */
   public static final PrefsEntry UID = new PrefsEntry("vallania.uid","");
    public static final PrefsEntry GAID = new PrefsEntry("vallania.gaid","");

    public static final PrefsEntry APP_SET_ID = new PrefsEntry("vallania.appsetid","");

    public static final PrefsEntry USER_AGENT = new PrefsEntry("vallania.user_agent","");

    /**
     * 0L makes this a Long entry. PrefsWriter.setValue casts the value to Long, so an Integer
     * written here fails the cast and is only logged.
     */
    public static final PrefsEntry FIRST_LAUNCH_TIME = new PrefsEntry("vallania.first_launch_time", 0L);

    public static final PrefsEntry PRIVACY_GDPR_CONSENT = new PrefsEntry("vallania.privacy_gdpr_consent", true);

    // 不跟踪状态
    public static final PrefsEntry PRIVACY_NOT_TRACK_STATUS = new PrefsEntry("vallania.privacy_not_track_status", false);

    public static final PrefsEntry APP_SETTINGS = new PrefsEntry("vallania.app_settings", "");

    public static final PrefsEntry APP_SETTINGS_LAST_UPDATE_TIME = new PrefsEntry("vallania.app_settings_last_update_time", 0L);

    // ad flow config
    public static final PrefsEntry AD_FLOW_CONFIG_VERSION = new PrefsEntry("vallania.ad_flow_config_version", "1.0");

    /**
     * This default is an int, so the counter is an Integer entry stored with putInt.
     */
    public static final PrefsEntry CURRENT_NO_AD_FAIL_REQUEST_AD_TIMES = new PrefsEntry("vallania.current_no_ad_fail_request_ad_times", 0);

    public static final PrefsEntry LAST_UPDATE_NO_AD_FAIL_REQUEST_AD_TIME = new PrefsEntry("vallania.last_update_no_ad_fail_request_ad_time", 0L);

    // 黑名单机制
    public static final PrefsEntry BLACK_DEVICE = new PrefsEntry("vallania.black_device", false);

    public static final PrefsEntry BLACK_DEVICE_TIME = new PrefsEntry("vallania.black_device_time", 0L);

    public static final PrefsEntry AD_UNIT_KEY_LIST = new PrefsEntry("vallania.ad_unit_key_list", "");

    public static final ConcurrentHashMap PROPERTY_CACHE = new ConcurrentHashMap();

    /**
     * Returns the cached entry for a runtime key, creating it with an empty-string default on
     * first use, so every entry from here is String-typed.
     */
    public static PrefsEntry getOrCreateProperty(String key) {
        if (!PROPERTY_CACHE.containsKey(key)) {
            PROPERTY_CACHE.put(key, new PrefsEntry(key, ""));
        }

        return (PrefsEntry) PROPERTY_CACHE.get(key);
    }

    /**
     * The prefix is joined with a lowercased ad type name, e.g.
     * "vallania.ad_type_setting_rewarded_video".
     */
    public static final String AD_TYPE_SETTING_PREFIX = "vallania.ad_type_setting_";

    public static final String AD_UNIT_SETTING_PREFIX = "vallania.ad_unit_setting_";

}
