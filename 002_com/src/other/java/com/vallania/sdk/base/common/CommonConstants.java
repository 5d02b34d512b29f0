/*
 * Holds the server endpoints. getHost supplies the base host and each getter appends a fixed path,
 * while the bidding result address may instead be built from a host prefix carried inside the
 * bidding key.
 */
package com.vallania.sdk.base.common;

import android.text.TextUtils;

public class CommonConstants {

    // 官网
    public static final String VALLANIA_URL = "https://www.sdkvendor.example/";

    // 判断是否是黑名单设备
    public static final int BLACK_DEVICE_STATE = 1;

    // 服务host
    private static final String AD_ONLINE_HOST = "https://sdk-api-v3.adnetwork.example";
    private static final String AD_PRE_HOST = "https://sdk-v3-pre.adnetwork.example";
    private static final String AD_TEST_HOST = "http://203.0.113.10:9093";

    // bidding host模板
    private static final String AD_BIDDING_DYNAMIC_HOST_TEMPLATE = "https://%s.adnetwork.example";
    private static final String AD_BIDDING_TEST_TEMPLATE = "http://%s";

    // 事件上报地址
    public static final String DEFAULT_EVENT_URL = "https://tracker.adnetwork.example";

    // 默认bidding key前缀
    public static final String  AD_BIDDING_DEFAULT_TOKEN_PREFIX = "zMaticoobidding";


    /**
     * Returns the online host, which getAppSetting, getAdBiddingUrl and getPrivacyProtectUrl build
     * on.
     */
    public static String getHost() {
        return AD_ONLINE_HOST;
    }


    // 获取appSetting地址
    public static String getAppSetting() {
        return getHost() + "/appsetting";
    }

    // 获取广告加载请求地址
    public static String getAdLoadUrl(String serverHost) {
        // Unlike most getters here, this uses the caller's host rather than getHost.
        return serverHost + "/ad";
    }

    // 获取广告bidding请求地址
    public static String getAdBiddingUrl() {
        return getHost() + "/bidding";
    }

    // 默认的bidding结果回调接口
    private static String defaultAdBiddingResultUrl(String serverHost){
        return serverHost + "/getBiddingResult";
    }

    // 获取广告bidding结果回调地址，需要根据key获取
    public static String getAdBiddingResultUrl(String serverHost,String key){
        return getAdBiddingResultUrlImp(serverHost,key);
    }

    // key 格式为 "<host前缀>@<其它>"，host前缀用于拼接bidding结果地址
    private static String getAdBiddingResultUrlImp(String serverHost,String key){
        // 如果为空，直接返回默认的
        if (TextUtils.isEmpty(key)) {
            return  defaultAdBiddingResultUrl(serverHost);

        }else {
            // Example: key abc@xyz splits into [abc, xyz], so abc is trimmed and filled into the
            // dynamic host template, /getBiddingResult is appended and serverHost is ignored. A
            // key without @, or one like abc@ whose trailing empty part String.split drops, gives
            // fewer than two parts and falls back to the default, and so does @xyz with its empty
            // prefix.
            String[] split = key.split("@");
            if (split != null && split.length>= 2) {
                String ipSuffix = split[0];
                if (!TextUtils.isEmpty(ipSuffix)) {
                    String newHost = ipSuffix.trim();
                    newHost = String.format(AD_BIDDING_DYNAMIC_HOST_TEMPLATE,newHost);
                    newHost = newHost.concat("/getBiddingResult");
                    return newHost;



                }else {
                    return defaultAdBiddingResultUrl(serverHost);
                }

            }else {
                return defaultAdBiddingResultUrl(serverHost);
            }
        }

    }

    // 获取广告GDPR的上报接口
    public static String getPrivacyProtectUrl() {
        return getHost() + "/privacyProtect";
    }

}
