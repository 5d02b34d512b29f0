/*
 * Settings model for the banner_setting section: constructor defaults, fromJson overlaying values
 * from a JSON string, and toJson writing them back. fromJson keeps the visibility threshold within
 * 0 to 1 and returns null for empty text, which AdSettingModel treats as an absent section.
 * lastUpdateTime is neither read nor written by the JSON conversions, so a value set by
 * AdSettingModel.markUpdated lives only in memory and is 0 after a round trip.
 */
package com.vallania.sdk.base.common.setting.model;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

public final class BannerSetting {
    /**
     * Shared instance with constructor values; its fields are public and writable by any holder.
     */
    public static final BannerSetting DEFAULT = new BannerSetting();
    public long closeButtonDelay;
    public int showErrorRecycleView;
    public int sortRule;
    public int detachedRecycleOmSession;
    /**
     * Returned by AdSettingModel.getExpireSeconds for AdType.BANNER.
     */
    public int unitSetTime;
    public long visibilityDuration;
    public int bannerSetTime;
    public long lastUpdateTime;
    /**
     * A fraction in 0.0 to 1.0 after parsing; default 0.5.
     */
    public double visibilityThreshold;
    public int videoAutoPause;

    public BannerSetting() {
        this.bannerSetTime = 7200;
        this.unitSetTime = 3600;
        this.closeButtonDelay = 0L;
        this.visibilityThreshold = 0.5;
        this.visibilityDuration = 1000L;
        this.sortRule = 0;
        this.lastUpdateTime = 0;
        this.showErrorRecycleView = 0;
        this.detachedRecycleOmSession = 1;
        this.videoAutoPause = 0;
    }

    /**
     * Parse from JSON string.
     */
    public static BannerSetting fromJson(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        // Built before parsing, so malformed JSON still returns this defaulted object rather than
        // null.
        BannerSetting bannerSettingResponse = new BannerSetting();
        try {
            JSONObject jSONObject = new JSONObject(str);
            bannerSettingResponse.bannerSetTime = jSONObject.optInt("banner_set_time", 7200);
            bannerSettingResponse.unitSetTime = jSONObject.optInt("unit_set_time", 3600);
            // close_button_delay and visibility_duration are read as long, unlike the int keys.
            bannerSettingResponse.closeButtonDelay = jSONObject.optLong("close_button_delay", 0);
            bannerSettingResponse.sortRule = jSONObject.optInt("sort_rule", 0);
            bannerSettingResponse.showErrorRecycleView = jSONObject.optInt("show_error_recycle_view", 0);
            bannerSettingResponse.detachedRecycleOmSession = jSONObject.optInt("detached_recycle_om_session", 1);
            bannerSettingResponse.videoAutoPause = jSONObject.optInt("video_auto_pause", 0);
            // Clamped to [0, 1]: 1.7 becomes 1.0, -0.3 becomes 0.0, and 0.8 passes unchanged.
            double d = jSONObject.optDouble("visibility_threshold", 0.5d);
            if (d < 0.0d) {
                d = 0.0d;
            }
            if (d > 1.0d) {
                d = 1.0d;
            }
            bannerSettingResponse.visibilityThreshold = d;
            bannerSettingResponse.visibilityDuration = jSONObject.optLong("visibility_duration", 1000);
        } catch (Exception e) {
            // The failure is logged twice, once formatted and once as a plain message.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toAdResponse, e = ", e));
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerSetting] toResponse Failed: " + e);
        }
        return bannerSettingResponse;
    }

    /**
     * Serialize to JSON string.
     */
    public static String toJson(BannerSetting obj) {
        JSONObject jsonObject = new JSONObject();
        // A null setting serializes as "{}", which fromJson parses back into a default object.
        if (obj == null) {
            return jsonObject.toString();
        } else {
            try {
                jsonObject.put("banner_set_time", obj.bannerSetTime);
                jsonObject.put("unit_set_time", obj.unitSetTime);
                jsonObject.put("close_button_delay", obj.closeButtonDelay);
                // put throws JSONException for a NaN or infinite double; the catch then returns
                // the keys written so far.
                jsonObject.put("visibility_threshold", obj.visibilityThreshold);
                jsonObject.put("visibility_duration", obj.visibilityDuration);
                jsonObject.put("sort_rule", obj.sortRule);
                jsonObject.put("show_error_recycle_view", obj.showErrorRecycleView);
                jsonObject.put("detached_recycle_om_session", obj.detachedRecycleOmSession);
                jsonObject.put("video_auto_pause", obj.videoAutoPause);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerSetting] toJsonString Failed: ", e));
            }
            return jsonObject.toString();
        }
    }

    // the same calls under the names AdTypeSetting uses
    public static BannerSetting parse(String str) {
        return fromJson(str);
    }

    public static String toJsonString(BannerSetting obj) {
        return toJson(obj);
    }
}
