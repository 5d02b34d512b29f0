/*
 * Holds banner settings with defaults, parsing them from JSON and writing them back under the same
 * keys. Unlike the reward and ad-unit parsers, fromJson returns null for empty input, and toJson
 * accepts null and returns an empty object for it.
 */
package com.vallania.sdk.base.common.setting.model;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

/**
 * Banner 设置数据
 */
public final class BannerSettingResponse {

    public int bannerSetTime;

    public int unitSetTime;

    public long closeButtonDelay;

    /**
     * Kept within 0 to 1 by fromJson; the constructor default is 0.5.
     */
    public double visibilityThreshold;

    public long visibilityDuration;

    public int sortRule;

    public long lastUpdateTime;

    public int showErrorRecycleView;

    public int detachedRecycleOmSession;

    public BannerSettingResponse() {
        this.bannerSetTime = 7200;
        this.unitSetTime = 3600;
        this.closeButtonDelay = 0;
        this.visibilityThreshold = 0.5;
        this.visibilityDuration = 1000;
        this.sortRule = 0;
        this.showErrorRecycleView = 0;
        this.detachedRecycleOmSession = 1;
    }

    /**
     * The defaults object is built before the empty check but returned only on the non-empty path;
     * a malformed string throws in the JSONObject constructor before any field is set, so after
     * logging the unchanged default object is returned.
     */
    public static BannerSettingResponse fromJson(String bannerSettingJson) {
        BannerSettingResponse response = new BannerSettingResponse();
        if (TextUtils.isEmpty(bannerSettingJson)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(bannerSettingJson);
            response.bannerSetTime = jsonObject.optInt("banner_set_time", 7200);
            response.unitSetTime = jsonObject.optInt("unit_set_time", 3600);
            response.closeButtonDelay = jsonObject.optLong("close_button_delay", 0);
            response.sortRule = jsonObject.optInt("sort_rule", 0);
            response.showErrorRecycleView = jsonObject.optInt("show_error_recycle_view", 0);
            response.detachedRecycleOmSession = jsonObject.optInt("detached_recycle_om_session", 1);
            // Clamp example: 1.4 becomes 1.0, -0.2 becomes 0.0, and 0.75 passes through unchanged.
            double threshold = jsonObject.optDouble("visibility_threshold", 0.5);
            if (threshold < 0){
                threshold = 0.0;
            }
            if (threshold > 1){
                threshold = 1.0;
            }
            response.visibilityThreshold = threshold;
            response.visibilityDuration = jsonObject.optLong("visibility_duration", 1000);

            return response;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "toAdResponse, e = " + e);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerSetting] toResponse Failed: " + e);
        }
        return response;
    }

    /**
     * Null input gives "{}", so callers such as AdTypeSettingResponse.toJson never get null from
     * here.
     */
    public static String toJson(BannerSettingResponse bannerSettingResponse) {
        JSONObject jsonObject = new JSONObject();
        if (bannerSettingResponse == null) {
            return jsonObject.toString();
        }
        try {
            jsonObject.put("banner_set_time", bannerSettingResponse.bannerSetTime);
            jsonObject.put("unit_set_time", bannerSettingResponse.unitSetTime);
            jsonObject.put("close_button_delay",bannerSettingResponse.closeButtonDelay);
            jsonObject.put("visibility_threshold", bannerSettingResponse.visibilityThreshold);
            jsonObject.put("visibility_duration", bannerSettingResponse.visibilityDuration);
            jsonObject.put("sort_rule", bannerSettingResponse.sortRule);
            jsonObject.put("show_error_recycle_view", bannerSettingResponse.showErrorRecycleView);
            jsonObject.put("detached_recycle_om_session", bannerSettingResponse.detachedRecycleOmSession);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerSetting] toJsonString Failed: " + e);
            return jsonObject.toString();
        }
        return jsonObject.toString();
    }

}
