/*
 * Holds two cache limits, an integer and a ratio, and round-trips them through JSON under keys
 * named after the fields.
 */
package com.vallania.sdk.base.common.setting.model.config;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import org.json.JSONObject;

public final class CacheStrategyConfig {

    /**
     * parse repeats these defaults as its fallbacks, so a missing or non-numeric key gives the
     * same value as a fresh instance.
     */
    public int maximumRamUsage = 500;
    public double maximumRamUsageRatio = 0.03f;

    public static CacheStrategyConfig parse(String jStr) {
        CacheStrategyConfig result = new CacheStrategyConfig();
        if (TextUtils.isEmpty(jStr)) {
            return result;
        }
        try {
            // Only this constructor can throw here. On bad text the catch leaves both fields at
            // their defaults.
            JSONObject json = new JSONObject(jStr);
            result.maximumRamUsage = json.optInt("maximumRamUsage", 500);
            result.maximumRamUsageRatio = json.optDouble("maximumRamUsageRatio", 0.03f);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toModel, e = ", e));
        }
        return result;
    }

    /**
     * A null config throws on the first put and is logged, returning "{}".
     */
    public static String toJsonString(CacheStrategyConfig config) {
        JSONObject json = new JSONObject();
        try {
            json.put("maximumRamUsage", config.maximumRamUsage);
            json.put("maximumRamUsageRatio", config.maximumRamUsageRatio);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [CacheStrategyConfig] toJsonString Failed: ", e));
        }
        return json.toString();
    }
}
