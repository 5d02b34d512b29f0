/*
 * Holds a flag and eight integer thread pool settings, preset by the constructor, and converts
 * them to and from flat JSON text. fromJsonString starts from a fresh preset instance and changes
 * only the keys that hold usable values. toJsonString writes all nine keys under the same names,
 * so writing then reading gives back equal values. Neither method throws; errors are logged.
 */
package com.vallania.sdk.base.common.setting.model.config;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

public final class ThreadPoolConfig {
    public boolean dynamic;
    public int     coreMultiplier;
    public int     ioMultiplier;

    public int coreSize;
    public int ioSize;
    public int trackerSize;

    public int coreCapacity;
    public int trackerCapacity;
    public int ioCapacity;


    /**
     * These presets are also the fallback for each key that fromJsonString does not find or cannot
     * read as the right type.
     */
    public ThreadPoolConfig() {
        dynamic = true;
        coreMultiplier = 2;
        ioMultiplier = 1;
        coreSize = 24;
        ioSize = 8;
        trackerSize = 8;
        coreCapacity = 256;
        trackerCapacity = 128;
        ioCapacity = 512;
    }

    /**
     * The opt lookups do not throw, so only malformed text reaches the catch, and that leaves
     * every preset. Within a valid object each key stands alone: {"ioSize":"12.5","coreSize":true}
     * gives ioSize 12 from the coerced string, while coreSize stays 24 because a boolean is not a
     * number.
     */
    public static ThreadPoolConfig fromJsonString(final String json) {
        final ThreadPoolConfig config = new ThreadPoolConfig();
        if (TextUtils.isEmpty(json)) {
            return config;
        }
        try {
            final JSONObject jsonObject = new JSONObject(json);
            //dynamic
            config.dynamic = jsonObject.optBoolean("dynamic", config.dynamic);
            //coreMultiplier
            config.coreMultiplier = jsonObject.optInt("coreMultiplier", config.coreMultiplier);
            //ioMultiplier
            config.ioMultiplier = jsonObject.optInt("ioMultiplier", config.ioMultiplier);
            //coreSize
            config.coreSize = jsonObject.optInt("coreSize", config.coreSize);
            //ioSize
            config.ioSize = jsonObject.optInt("ioSize", config.ioSize);
            //trackerSize
            config.trackerSize = jsonObject.optInt("trackerSize", config.trackerSize);
            //coreCapacity
            config.coreCapacity = jsonObject.optInt("coreCapacity", config.coreCapacity);
            //trackerCapacity
            config.trackerCapacity = jsonObject.optInt("trackerCapacity", config.trackerCapacity);
            //ioCapacity
            config.ioCapacity = jsonObject.optInt("ioCapacity", config.ioCapacity);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("toModel, e = ", e));
        }
        return config;
    }

    /**
     * Integer and boolean puts cannot fail for these names, so the catch is reached only when
     * config is null, and the result is then "{}".
     */
    public static String toJsonString(final ThreadPoolConfig config){
        final JSONObject json = new JSONObject();
        try {
            json.put("dynamic", config.dynamic);
            json.put("coreMultiplier", config.coreMultiplier);
            json.put("ioMultiplier", config.ioMultiplier);
            json.put("coreSize", config.coreSize);
            json.put("ioSize", config.ioSize);
            json.put("trackerSize", config.trackerSize);
            json.put("coreCapacity", config.coreCapacity);
            json.put("trackerCapacity", config.trackerCapacity);
            json.put("ioCapacity", config.ioCapacity);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [ThreadPoolConfig] toJsonString Failed: ", e));
        }
        return json.toString();
    }
}
