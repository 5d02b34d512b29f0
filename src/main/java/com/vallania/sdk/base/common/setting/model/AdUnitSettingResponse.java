/*
 * Holds per-ad-unit settings parsed from JSON keys, with a loadTimeout default that depends on the
 * type argument. The constructor and fromJson use the same default for each field they both set,
 * and toJson writes the same keys back so fromJson can read its output.
 */
package com.vallania.sdk.base.common.setting.model;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

/**
 * AdUnit 设置数据
 */
public final class AdUnitSettingResponse {

    public String unitId;

    /**
     * Defaults to 9 when type is 1 and 29 for any other type, both in the constructor and as the
     * fallback in fromJson.
     */
    public int loadTimeout;

    public int isDisplayZm;

    public int closeConfirm;

    public int videoSkipResult;

    public int navButtonEnable;

    public int navButtonDelay;

    public int lastCloseDelay;

    public int videoErrorRule;

    public String rewardId;

    public String rewardName;

    public int rewardAmount;

    public boolean autoRefresh;

    /**
     * Not set by the constructor, so it stays 0 unless fromJson parses non-empty JSON, where a
     * missing key gives 30000; maxRefreshCount, clickableArea and videoLoop likewise keep Java
     * defaults (0, 0, false) from the constructor but fall back to 10, 0 and true in fromJson.
     */
    public long refreshInterval;

    public int maxRefreshCount;

    public int clickableArea;

    public boolean videoLoop;

    /**
     * Stored under the camelCase key lastUpdateTime, unlike the snake_case keys of the other
     * fields; toJson writes it under that same key.
     */
    public long lastUpdateTime;

    public AdUnitSettingResponse(int type) {
        this.unitId = "";
        if(type == 1){
            this.loadTimeout = 9;
        }else{
            this.loadTimeout = 29;
        }
        this.isDisplayZm = 1;
        this.closeConfirm = 1;
        this.videoSkipResult = 1;
        this.navButtonEnable = 1;
        this.navButtonDelay = 3;
        this.lastCloseDelay = 5;
        this.videoErrorRule = 0;
        this.rewardId = "345621";
        this.rewardName = "Reward";
        this.rewardAmount = 0;
        this.autoRefresh = false;
    }

    /**
     * Empty or null input returns the constructor defaults for the given type. Malformed JSON
     * throws in the JSONObject constructor before any field is assigned, so the catch also returns
     * pure constructor defaults; otherwise each missing or unconvertible key falls back to its own
     * default.
     */
    public static AdUnitSettingResponse fromJson(int type, String unitSettingJson) {
        AdUnitSettingResponse response = new AdUnitSettingResponse(type);
        if (TextUtils.isEmpty(unitSettingJson)) {
            return response;
        }
        try {
            JSONObject jsonObject = new JSONObject(unitSettingJson);
            response.unitId = jsonObject.optString("unit_id", "");
            if(type == 1){
                response.loadTimeout = jsonObject.optInt("load_timeout", 9);
            }else{
                response.loadTimeout = jsonObject.optInt("load_timeout", 29);
            }
            response.isDisplayZm = jsonObject.optInt("is_display_zm", 1);
            response.closeConfirm = jsonObject.optInt("close_confirm", 1);
            response.videoSkipResult = jsonObject.optInt("video_skip_result", 1);
            response.navButtonEnable = jsonObject.optInt("nav_button_enable", 1);
            response.navButtonDelay = jsonObject.optInt("nav_button_delay", 3);
            response.lastCloseDelay = jsonObject.optInt("last_close_delay", 5);
            response.videoErrorRule = jsonObject.optInt("video_error_rule", 0);
            response.rewardId = jsonObject.optString("reward_id", "345621");
            response.rewardName = jsonObject.optString("reward_name", "Reward");
            response.rewardAmount = jsonObject.optInt("reward_amount", 0);
            response.autoRefresh = jsonObject.optBoolean("auto_refresh", false);
            // Read with optInt and widened to long, so the fallback 30000 is stored as 30000L.
            response.refreshInterval = jsonObject.optInt("refresh_interval", 30000);
            response.maxRefreshCount = jsonObject.optInt("max_refresh_count", 10);
            response.clickableArea = jsonObject.optInt("clickable_area", 0);
            response.videoLoop = jsonObject.optBoolean("video_loop", true);
            response.lastUpdateTime = jsonObject.optLong("lastUpdateTime", 0);
            return response;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdUnitSettingResponse, e = " + e);
            return response;
        }
    }

    /**
     * Null string fields are left out rather than written as JSON null, so reading the output with
     * fromJson restores their defaults; the numeric and boolean fields are written
     * unconditionally.
     */
    public static String toJson(AdUnitSettingResponse unitSettingResponse) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (unitSettingResponse.unitId != null) {
                jsonObject.put("unit_id", unitSettingResponse.unitId);
            }
            jsonObject.put("load_timeout", unitSettingResponse.loadTimeout);
            jsonObject.put("is_display_zm", unitSettingResponse.isDisplayZm);
            jsonObject.put("close_confirm", unitSettingResponse.closeConfirm);
            jsonObject.put("video_skip_result", unitSettingResponse.videoSkipResult);
            jsonObject.put("nav_button_enable", unitSettingResponse.navButtonEnable);
            jsonObject.put("nav_button_delay", unitSettingResponse.navButtonDelay);
            jsonObject.put("last_close_delay", unitSettingResponse.lastCloseDelay);
            jsonObject.put("video_error_rule", unitSettingResponse.videoErrorRule);
            if (unitSettingResponse.rewardId != null) {
                jsonObject.put("reward_id", unitSettingResponse.rewardId);
            }
            if (unitSettingResponse.rewardName != null) {
                jsonObject.put("reward_name", unitSettingResponse.rewardName);
            }
            jsonObject.put("reward_amount", unitSettingResponse.rewardAmount);
            jsonObject.put("auto_refresh", unitSettingResponse.autoRefresh);
            jsonObject.put("refresh_interval", unitSettingResponse.refreshInterval);
            jsonObject.put("max_refresh_count", unitSettingResponse.maxRefreshCount);
            jsonObject.put("clickable_area", unitSettingResponse.clickableArea);
            jsonObject.put("video_loop", unitSettingResponse.videoLoop);
            jsonObject.put("lastUpdateTime", unitSettingResponse.lastUpdateTime);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdUnitSetting] toJsonString Failed: " + e);
            return jsonObject.toString();
        }
        return jsonObject.toString();
    }

    /**
     * loadTimeout, isDisplayZm, autoRefresh, refreshInterval, maxRefreshCount, clickableArea and
     * videoLoop are not printed.
     */
    @Override
    public String toString() {
        return "AdUnitSettingResponse{" +
                "unitId=" + unitId +
                ", closeConfirm=" + closeConfirm +
                ", videoLSkipResult=" + videoSkipResult +
                ", navButtonEnable=" + navButtonEnable +
                ", navButtonDelay=" + navButtonDelay +
                ", lastCloseDelay=" + lastCloseDelay +
                ", videoErrorRule=" + videoErrorRule +
                ", rewardId='" + rewardId + '\'' +
                ", rewardName='" + rewardName + '\'' +
                ", rewardAmount=" + rewardAmount +
                ", lastUpdateTime=" + lastUpdateTime +
                '}';
    }
}
