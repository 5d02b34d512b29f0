/*
 * Holds retry limits read from a JSON string and writes them back under the same four keys.
 */
package com.vallania.sdk.base.network.bean;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 重试次数配置。
 */
public final class RetryConfig {

    /** 是否启用 */
    public final boolean enabled;

    /** setting_retry_max_count: 设置请求最大重试次数 */
    public final int settingRetryMax;

    /** ad_retry_max_count: 广告请求最大重试次数 */
    public final int adRetryMax;

    /** track_max_count: 追踪的最大次数 */
    public final int  trackMax;

    /**
     * Shared result for empty or unparsable input: every count is zero and enabled is false.
     */
    public static final RetryConfig DISABLED = new RetryConfig(0, 0, 0, false);

    public RetryConfig(int settingRetryMax, int adRetryMax, int trackMax, boolean enabled) {
        this.enabled = enabled;
        this.settingRetryMax = settingRetryMax;
        this.adRetryMax = adRetryMax;
        this.trackMax = trackMax;
    }

    /** 从 JSON 字符串解析配置（每项最多 3 次，负数取 0） */
    public static RetryConfig parse(String json) {
        if (TextUtils.isEmpty(json)) return DISABLED;
        try {
            JSONObject obj = new JSONObject(json);
            // Missing keys default to disabled and zero retries.
            boolean enable = obj.optBoolean("enable", false);
            int setting = obj.optInt("setting_retry_max_count", 0);
            int ad = obj.optInt("ad_retry_max_count", 0);
            int track = obj.optInt("track_max_count", 0);
            // Each count is clamped to 0..3: -2 becomes 0, 5 becomes 3, 2 stays 2.
            setting = setting < 0 ? 0 : Math.min(setting, 3);
            ad = ad < 0 ? 0 : Math.min(ad, 3);
            track = track < 0 ? 0 : Math.min(track, 3);
            return new RetryConfig(setting, ad, track, enable);
        } catch (Exception ignore) {
            return DISABLED;
        }
    }

    public static String toJson(RetryConfig config) {
        // A null config throws inside the try and yields an empty string; for counts within 0..3,
        // parse reads the output back to equal values.
        try {
            JSONObject obj = new JSONObject();
            obj.put("enable", config.enabled);
            obj.put("setting_retry_max_count", config.settingRetryMax);
            obj.put("ad_retry_max_count", config.adRetryMax);
            obj.put("track_max_count", config.trackMax);
            return obj.toString();
        } catch (Exception ignore) {
            return "";
        }
    }
}
