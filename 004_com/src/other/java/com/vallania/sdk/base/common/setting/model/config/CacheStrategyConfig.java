/*
 * Holds two cache limits with built-in defaults and converts them to and from flat JSON text; each
 * key read falls back to the current field value, so a missing or mistyped key keeps its default.
 */
package com.vallania.sdk.base.common.setting.model.config;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

public final class CacheStrategyConfig {
    public int    maximumRamUsage      = 500;
    /**
     * 0.03f is a float literal widened to double, so the stored default is slightly below 0.03,
     * and that widened value is what toJsonString writes.
     */
    public double maximumRamUsageRatio = 0.03f;

    /**
     * optInt and optDouble do not throw, so only malformed text reaches the catch, and that leaves
     * both defaults. Numeric strings are coerced and fractions truncated:
     * {"maximumRamUsage":"750.9"} gives 750 and leaves the ratio unchanged.
     */
    public static CacheStrategyConfig fromJsonString(final String json) {
        final CacheStrategyConfig config = new CacheStrategyConfig();
        if (TextUtils.isEmpty(json)) {
            return config;
        }
        try {
            final JSONObject jsonObject = new JSONObject(json);
            //maximumRamUsage
            config.maximumRamUsage = jsonObject.optInt(
                    "maximumRamUsage",
                    config.maximumRamUsage
            );
            //maximumRamUsageRatio
            config.maximumRamUsageRatio = jsonObject.optDouble(
                    "maximumRamUsageRatio",
                    config.maximumRamUsageRatio
            );
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("toModel, e = ", e));
        }
        return config;
    }

    public static String toJsonString(final CacheStrategyConfig config){
        final JSONObject json = new JSONObject();
        try {
            json.put("maximumRamUsage", config.maximumRamUsage);
            // put with a double rejects NaN or infinite values, so such a ratio is logged and the
            // output keeps only maximumRamUsage.
            json.put("maximumRamUsageRatio", config.maximumRamUsageRatio);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [CacheStrategyConfig] toJsonString Failed: ", e));
        }
        return json.toString();
    }
}
