/*
 * Holds eleven thread pool settings, a dynamic flag, two multipliers, four sizes and four
 * capacities. toJsonString and parse map each one to a flat JSON key of the same name.
 */
package com.vallania.sdk.base.common.setting.model.config;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import org.json.JSONObject;

public final class ThreadPoolConfig {
    /**
     * parse uses these same values as its fallbacks, so a missing key and a fresh instance agree.
     * Changing a default needs both places updated.
     */
    public boolean dynamic = true;
    public int coreMultiplier = 2;
    public int ioMultiplier = 1;

    public int coreSize = 24;
    public int ioSize = 8;
    public int trackerSize = 8;
    public int coreCapacity = 256;
    public int trackerCapacity = 128;
    public int ioCapacity = 512;

    public int componentSize = 10;
    public int componentCapacity = 256;

    /**
     * A null config throws on the first put; the catch logs it and "{}" is returned.
     */
    public static String toJsonString(ThreadPoolConfig config) {
        JSONObject json = new JSONObject();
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

            json.put("componentSize", config.componentSize);
            json.put("componentCapacity", config.componentCapacity);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ThreadPoolConfig] toJsonString Failed: ", e));
        }
        return json.toString();
    }

    public static ThreadPoolConfig parse(String jStr) {
        ThreadPoolConfig result = new ThreadPoolConfig();
        // Empty input returns defaults without parsing; NetworkConfig.parse passes "" here when
        // the threadPool key is missing.
        if (TextUtils.isEmpty(jStr)) {
            return result;
        }
        try {
            // Once the text parses, the opt calls do not throw. A value of the wrong type, such as
            // "coreSize": "big", falls back to its own default alone, while a numeric string such
            // as "12" is converted.
            JSONObject json = new JSONObject(jStr);

            result.dynamic = json.optBoolean("dynamic", true);

            result.coreMultiplier = json.optInt("coreMultiplier", 2);
            result.ioMultiplier = json.optInt("ioMultiplier", 1);

            result.coreSize = json.optInt("coreSize", 24);
            result.ioSize = json.optInt("ioSize", 8);
            result.trackerSize = json.optInt("trackerSize", 8);

            result.coreCapacity = json.optInt("coreCapacity", 256);
            result.trackerCapacity = json.optInt("trackerCapacity", 128);
            result.ioCapacity = json.optInt("ioCapacity", 512);

            result.componentSize = json.optInt("componentSize", 10);
            result.componentCapacity = json.optInt("componentCapacity", 256);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toModel, e = ", e));
        }
        return result;
    }
}
