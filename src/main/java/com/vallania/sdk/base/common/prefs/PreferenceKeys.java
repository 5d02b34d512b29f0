/*
 * Declares the SDK's persisted settings as shared PreferenceProperty constants. Each pairs a
 * storage key with a default whose runtime type decides how PreferenceProperty and PreferenceStore
 * read and write it. propertyFor supplies String-typed properties for keys known only at run time,
 * and caches them so repeated lookups return the stored instance.
 */
package com.vallania.sdk.base.common.prefs;

import java.util.concurrent.ConcurrentHashMap;

public abstract class PreferenceKeys {

    /**
     * Holds only properties created through propertyFor; the constants below are not registered
     * here.
     */
    public static final ConcurrentHashMap<String, PreferenceProperty> propertyCache = new ConcurrentHashMap<>();

    // ================== General ==================
    public static final PreferenceProperty uid = new PreferenceProperty("vallania.uid", "");
    public static final PreferenceProperty gaid = new PreferenceProperty("vallania.gaid", "");
    public static final PreferenceProperty appSetId = new PreferenceProperty("vallania.appsetid", "");
    public static final PreferenceProperty userAgent = new PreferenceProperty("vallania.user_agent", "");

    /**
     * The 0L default makes this property Long-typed, so it is read with getLong and a write must
     * pass a Long. An Integer fails the cast in PreferenceStore.setValue.
     */
    public static final PreferenceProperty firstLaunchTime = new PreferenceProperty("vallania.first_launch_time", 0L);

    // ================== privacy ==================
    public static final PreferenceProperty gdprConsent = new PreferenceProperty("vallania.privacy_gdpr_consent", true);
    public static final PreferenceProperty notTrackStatus = new PreferenceProperty("vallania.privacy_not_track_status", false);
    /**
     * Its default of 0 makes it Integer-typed, unlike the Boolean privacy flags above it.
     */
    public static final PreferenceProperty coppaStatus = new PreferenceProperty("vallania.privacy_coppa_status", 0);

    // ================== flow ==================
    public static final PreferenceProperty appSettings = new PreferenceProperty("vallania.app_settings", "");
    public static final PreferenceProperty appSettingsLastUpdateTime = new PreferenceProperty("vallania.app_settings_last_update_time", 0L);
    public static final PreferenceProperty adFlowConfigVersion = new PreferenceProperty("vallania.ad_flow_config_version", "1.0");

    // ================== fail request ==================
    public static final PreferenceProperty noAdFailRequestTimes = new PreferenceProperty("vallania.current_no_ad_fail_request_ad_times", 0);
    public static final PreferenceProperty lastNoAdFailRequestTime = new PreferenceProperty("vallania.last_update_no_ad_fail_request_ad_time", 0L);

    // ================== black list device ==================
    public static final PreferenceProperty blackDevice = new PreferenceProperty("vallania.black_device", false);
    public static final PreferenceProperty blackDeviceTime = new PreferenceProperty("vallania.black_device_time", 0L);

    // ================== ad type and unit keys ==================
    public static final PreferenceProperty adUnitKeyList = new PreferenceProperty("vallania.ad_unit_key_list", "");
    /**
     * These are plain key prefixes rather than properties, so they carry no default or value type
     * of their own.
     */
    public static final String adTypeSettingPrefix = "vallania.ad_type_setting_";
    public static final String adUnitSettingPrefix = "vallania.ad_unit_setting_";

    /**
     * Unknown keys get a String property with an empty default, so reading a key that was never
     * stored returns "".
     */
    public static PreferenceProperty propertyFor(String key) {
        if (!propertyCache.containsKey(key)) {
            propertyCache.put(key, new PreferenceProperty(key, ""));
        }
        return propertyCache.get(key);
    }
}
