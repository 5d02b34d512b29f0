/*
 * Settings model for the native_setting section: the constructor sets defaults, fromJson overlays
 * values from JSON, and toJson writes them back. Empty text parses to null, malformed JSON to the
 * defaults, and the visibility threshold is clamped into 0 to 1. lastUpdateTime is outside the
 * JSON form, so it is 0 again after a round trip.
 */
package com.vallania.sdk.base.common.setting.model;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

public final class NativeSetting {
    /**
     * Shared constructor-built instance with public, writable fields.
     */
    public static final NativeSetting DEFAULT = new NativeSetting();
    public double visibilityThreshold;
    public long lastUpdateTime;
    public int nativeSetTime;
    public int sortRule;
    /**
     * Returned by AdSettingModel.getExpireSeconds for AdType.NATIVE.
     */
    public int unitSetTime;

    public NativeSetting() {
        this.nativeSetTime = 7200;
        this.unitSetTime = 3600;
        this.visibilityThreshold = 0.2d;
        this.sortRule = 0;
        this.lastUpdateTime = 0;
    }

    public static NativeSetting fromJson(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        NativeSetting nativeSettingResponse = new NativeSetting();
        try {
            JSONObject jSONObject = new JSONObject(str);
            nativeSettingResponse.nativeSetTime = jSONObject.optInt("native_set_time", 7200);
            nativeSettingResponse.unitSetTime = jSONObject.optInt("unit_set_time", 3600);
            nativeSettingResponse.sortRule = jSONObject.optInt("sort_rule", 0);
            // Example: 1.4 becomes 1.0 and -0.1 becomes 0.0; a missing or non-numeric value gives
            // 0.2.
            double d = jSONObject.optDouble("visibility_threshold", 0.2d);
            if (d < 0.0d) {
                d = 0.0d;
            }
            if (d > 1.0d) {
                d = 1.0d;
            }
            nativeSettingResponse.visibilityThreshold = d;
        } catch (Exception e) {
            // The failure is logged twice, once formatted and once as a plain message.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toAdResponse, e = ", e));
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeSetting] toResponse Failed: " + e);
        }
        return nativeSettingResponse;
    }

    public static String toJson(NativeSetting obj) {
        JSONObject jsonObject = new JSONObject();
        // Null input yields "{}", which fromJson reads back as a default object rather than null.
        if (obj == null) {
            return jsonObject.toString();
        } else {
            try {
                jsonObject.put("native_set_time", obj.nativeSetTime);
                jsonObject.put("unit_set_time", obj.unitSetTime);
                // put throws JSONException for a NaN or infinite threshold, leaving only the keys
                // already written.
                jsonObject.put("visibility_threshold", obj.visibilityThreshold);
                jsonObject.put("sort_rule", obj.sortRule);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeSetting] toJsonString Failed: ", e));
            }
            return jsonObject.toString();
        }
    }

    // the same calls under the names AdTypeSetting uses
    public static NativeSetting parse(String str) {
        return fromJson(str);
    }

    public static String toJsonString(NativeSetting obj) {
        return toJson(obj);
    }
}
