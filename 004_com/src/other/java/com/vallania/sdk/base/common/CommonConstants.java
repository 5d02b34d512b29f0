/*
 * Holds the fixed values shared across the SDK: privacy flag values, ad-type codes and server
 * addresses. It also builds endpoint URLs. Most endpoints are getHost() plus a fixed path. getHost
 * picks one of three base hosts from BuildConfig.TEST_MODE. The bidding-result URL can instead be
 * built from a caller-supplied template.
 */
package com.vallania.sdk.base.common;

import android.text.TextUtils;

import com.vallania.sdk.BuildConfig;

import java.util.List;

public class CommonConstants {

    public static final int DNT_OFF_VALUE = 0;
    public static final int DNT_ON_VALUE = 1;
    public static final int COPPA_OFF_VALUE = 0;
    public static final int COPPA_ON_VALUE = 1;

    public static final String AD_MAIN_HOST = "sdk-api-v3.adserver.example";

    private static final String AD_ONLINE_HOST = "https://sdk-api-v3.adserver.example";
    private static final String AD_PRE_HOST = "https://sdk-v3-pre.adserver.example";
    private static final String AD_TEST_HOST = "http://test.adserver.example:9093";
    public static final String DEFAULT_EVENT_URL = "https://tracker.adserver.example";
    private static final String AD_BIDDING_DYNAMIC_HOST_TEMPLATE = "https://%s.adserver.example";
    private static final String AD_BIDDING_TEST_TEMPLATE = "http://%s";
    public static final String AD_BIDDING_DEFAULT_TOKEN_PREFIX = "vallaNia"+"bidding";

    public static final int BLACK_DEVICE_STATE = 1;
    public static final String VALLANIA_URL = "https://www.adsdk.example/";

    public static int GOOGLE_ATP_ID = -1;

    public static final List<String> DEFAULT_AD_BACKUP_HOSTS = List.of();
    public static final List<String> MAIN_AD_HOSTS = List.of(AD_MAIN_HOST);

    public static final int BANNER = 1;
    public static final int INTERSTITIAL = 2;
    public static final int REWARDED = 3;
    public static final int NATIVE = 4;
    public static final int INTERACT = 5;
    public static final int SPLASH = 6;

    /**
     * TEST_MODE 1 selects the test host, 2 selects the pre host, and any other value selects the
     * online host. With TEST_MODE set to 3 in BuildConfig, the online host is returned.
     */
    public static String getHost() {
        if (BuildConfig.TEST_MODE == 1) {
            return AD_TEST_HOST;
        } else if (BuildConfig.TEST_MODE == 2) {
            return AD_PRE_HOST;
        } else {
            return AD_ONLINE_HOST;
        }
    }

    public static String getAppSetting() {
        return getHost() + "/appsetting";
    }

    public static String getAdTypeSetting() {
        return getHost() + "/adtypeSetting";
    }

    public static String getAdUnitSetting() {
        return getHost() + "/unitSetting";
    }

    /**
     * Unlike the other builders, this one uses the host passed in rather than getHost(), so
     * callers can target a different host.
     */
    public static String getAdLoadUrl(String host) {
        return host + "/ad";
    }

    public static String getAdBiddingUrl() {
        return getHost() + "/bidding";
    }

    private static String defaultAdBiddingResultUrl(String host) {
        return host + "/getBiddingResult";
    }

    public static String getAdBiddingResultUrl(String hostType, String hostTemplate) {
        return getAdBiddingResultUrlImp(hostType, hostTemplate);
    }

    private static String getAdBiddingResultUrlImp(String hostType, String hostTemplate) {
        if (TextUtils.isEmpty(hostTemplate)) {
            return defaultAdBiddingResultUrl(hostType);
        }

        String[] s = hostTemplate.split("@");
        if (s == null || s.length < 2) {
            return defaultAdBiddingResultUrl(hostType);
        }

        String company = s[0];
        if (TextUtils.isEmpty(company)) {
            return defaultAdBiddingResultUrl(hostType);
        }
        company = company.trim();

        String url = "";
        if (BuildConfig.TEST_MODE == 1) {
            url = String.format(AD_BIDDING_TEST_TEMPLATE, company);
        } else {
            url = String.format(AD_BIDDING_DYNAMIC_HOST_TEMPLATE, company);
        }
        return url + "/getBiddingResult";
    }

    public static String getPrivacyProtectUrl() {
        return getHost() + "/privacyProtect";
    }
}
