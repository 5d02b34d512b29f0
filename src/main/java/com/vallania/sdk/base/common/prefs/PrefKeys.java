/*
 * Declares each known stored setting as a static PrefProperty with a key and a typed default. It
 * also keeps a ConcurrentHashMap registry from key string to property, so callers holding only a
 * key string find the declared property. Static setup runs in textual order. The first static
 * block assigns the properties and fills the registry. The alias fields then take those same
 * instances, and the second static block registers the extra cached properties.
 */
package com.vallania.sdk.base.common.prefs;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Central list of stored settings. Each property's default value fixes its type, and that type
 * decides how it is stored.
 */
public abstract class PrefKeys {

    public static final PrefProperty<Boolean> doNotSell;
    public static final PrefProperty<Boolean> lmt;
    public static final PrefProperty<String> uid;
    public static final PrefProperty<String> gaid;
    public static final PrefProperty<String> appSetId;
    //UA
    public static final PrefProperty<String> userAgent;
    public static final PrefProperty<Long> firstLaunchTime;
    //GDPR COPPA
    public static final PrefProperty<Boolean> gdprConsent;
    public static final PrefProperty<Boolean> notTrackStatus;
    public static final PrefProperty<Integer> coppaStatus;

    //init
    public static final PrefProperty<String> appSettings;
    public static final PrefProperty<Long> appSettingsLastUpdateTime;
    public static final PrefProperty<String> adFlowConfigVersion;//版本号，广告流程配置的版本号
    public static final PrefProperty<Integer> currentNoAdFailRequestAdTimes;//无广告返回失败请求的次数
    public static final PrefProperty<Long> lastUpdateNoAdFailRequestAdTime;//最后一次更新“无广告失败请求次数”的时间
    public static final PrefProperty<Boolean> blackDevice;
    public static final PrefProperty<Long> blackDeviceTime;
    //缓存的广告unit key列表
    public static final PrefProperty<String> adUnitKeyList;
    //最近一次请求成功的主域名
    public static final PrefProperty<String> mainHostLastSuccess;


    /**
     * Maps each key string to its single property object. If a declared property were missing
     * here, getProperty would replace it, on first lookup by key, with a String property that has
     * an empty default.
     */
    public static final ConcurrentHashMap<String, PrefProperty> propertyRegistry;


    /**
     * Keys not declared here get a String property with an empty default, which is created once
     * and then reused from the registry.
     */
    public static PrefProperty getProperty(String key) {
        // Per-unit keys are built from adUnitSettingPrefix, so unit "42" looks up
        // "vallania.ad_unit_setting_42". The first call stores a new property under that key, and
        // later calls get that same object back.
        if (!propertyRegistry.containsKey(key)) {
            propertyRegistry.put(key, new PrefProperty(key, ""));
        }
        return propertyRegistry.get(key);
    }


    /**
     * These prefixes are joined with an id to form keys that are not declared as fields. The unit
     * prefix is used with getProperty, which creates such keys on demand as String properties.
     */
    public static final String adTypeSettingPrefix = "vallania.ad_type_setting_";
    public static final String adUnitSettingPrefix = "vallania.ad_unit_setting_";


    static {
        doNotSell = new PrefProperty("vallania.do_not_sell", false);
        lmt = new PrefProperty("vallania.lmt", false);
        uid = new PrefProperty("vallania.uid", "");
        gaid = new PrefProperty("vallania.gaid", "");
        appSetId = new PrefProperty("vallania.appsetid", "");

        userAgent = new PrefProperty("vallania.user_agent", "");
        firstLaunchTime = new PrefProperty("vallania.first_launch_time", 0L);
        gdprConsent = new PrefProperty("vallania.privacy_gdpr_consent", true);
        notTrackStatus = new PrefProperty("vallania.privacy_not_track_status", false);
        // An Integer default, so this is read and written with getInt and putInt.
        coppaStatus = new PrefProperty("vallania.privacy_coppa_status", 0);

        appSettings = new PrefProperty("vallania.app_settings", "");
        appSettingsLastUpdateTime =  new PrefProperty("vallania.app_settings_last_update_time", 0L);
        // Unlike the other String properties, this one defaults to "1.0" rather than an empty
        // string.
        adFlowConfigVersion = new PrefProperty("vallania.ad_flow_config_version", "1.0");
        currentNoAdFailRequestAdTimes = new PrefProperty("vallania.current_no_ad_fail_request_ad_times", 0);
        lastUpdateNoAdFailRequestAdTime = new PrefProperty("vallania.last_update_no_ad_fail_request_ad_time", 0L);
        blackDevice = new PrefProperty("vallania.black_device", false);
        blackDeviceTime = new PrefProperty("vallania.black_device_time", 0L);
        adUnitKeyList = new PrefProperty("vallania.ad_unit_key_list", "");
        mainHostLastSuccess = new PrefProperty("vallania.main_host_last_success", "");

        // The registry is created after the properties above and holds each of them under
        // its key.
        propertyRegistry = new ConcurrentHashMap<>();
        // Each put needs its property already assigned above, since ConcurrentHashMap rejects a
        // null value with NullPointerException. Each key string repeats the one passed to the
        // constructor and must match it exactly, or getProperty will not find the declared
        // property.
        propertyRegistry.put("vallania.do_not_sell", doNotSell);
        propertyRegistry.put("vallania.lmt", lmt);
        propertyRegistry.put("vallania.uid", uid);
        propertyRegistry.put("vallania.gaid", gaid);
        propertyRegistry.put("vallania.appsetid", appSetId);
        propertyRegistry.put("vallania.user_agent", userAgent);
        propertyRegistry.put("vallania.first_launch_time", firstLaunchTime);
        propertyRegistry.put("vallania.privacy_gdpr_consent", gdprConsent);
        propertyRegistry.put("vallania.privacy_not_track_status", notTrackStatus);
        propertyRegistry.put("vallania.privacy_coppa_status", coppaStatus);
        propertyRegistry.put("vallania.app_settings", appSettings);
        propertyRegistry.put("vallania.app_settings_last_update_time", appSettingsLastUpdateTime);
        propertyRegistry.put("vallania.ad_flow_config_version", adFlowConfigVersion);
        propertyRegistry.put("vallania.current_no_ad_fail_request_ad_times", currentNoAdFailRequestAdTimes);
        propertyRegistry.put("vallania.last_update_no_ad_fail_request_ad_time", lastUpdateNoAdFailRequestAdTime);
        propertyRegistry.put("vallania.black_device", blackDevice);
        propertyRegistry.put("vallania.black_device_time", blackDeviceTime);
        propertyRegistry.put("vallania.ad_unit_key_list", adUnitKeyList);
        propertyRegistry.put("vallania.main_host_last_success", mainHostLastSuccess);
    }

    // the same keys under the names other callers use
    public static final PrefProperty<Integer> requestFailTimes = currentNoAdFailRequestAdTimes, REQUEST_FAIL_COUNT = currentNoAdFailRequestAdTimes;
    public static final PrefProperty<Long> requestFailTime = lastUpdateNoAdFailRequestAdTime, REQUEST_FAIL_TIME = lastUpdateNoAdFailRequestAdTime;
    public static final PrefProperty<Long> lastUpdateTime = appSettingsLastUpdateTime, appSettingFetchTime = appSettingsLastUpdateTime;
    public static final PrefProperty<String> settingsCache = appSettings, appSetting = appSettings, appSettingJson = appSettings;
    public static final PrefProperty<String> USER_AGENT_SETTING = userAgent, DEVICE_UUID = uid, flowVersion = adFlowConfigVersion, advertisingId = gaid;
    public static final PrefProperty<Integer> COPPA = coppaStatus;
    public static final PrefProperty<Boolean> limitAdTracking = lmt;
    /**
     * cachedHttpProxy shares this declaration with an alias but is a new property with its own
     * key.
     */
    public static final PrefProperty<String> adUnitSettingKeys = adUnitKeyList, cachedHttpProxy = new PrefProperty<>("vallania.cached_http_proxy", "");
    public static final PrefProperty<String> cachedString1 = new PrefProperty<>("vallania.cached_string_1", ""), cachedString2 = new PrefProperty<>("vallania.cached_string_2", "");
    /**
     * cachedFlag has an Integer default, so it is stored as an int.
     */
    public static final PrefProperty<Integer> cachedFlag = new PrefProperty<>("vallania.cached_flag", 0);

    static {
        // This block must stay after the declarations above so these fields are non-null when put.
        // Registering them lets getProperty return the declared property. That matters for
        // cachedFlag, whose key would otherwise get a String property with an empty default.
        propertyRegistry.put("vallania.cached_http_proxy", cachedHttpProxy);
        propertyRegistry.put("vallania.cached_string_1", cachedString1);
        propertyRegistry.put("vallania.cached_string_2", cachedString2);
        propertyRegistry.put("vallania.cached_flag", cachedFlag);
    }
}
