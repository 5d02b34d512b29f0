/*
 * Per-unit settings model: the constructor fills defaults, fromJson overlays values from a JSON
 * string key by key, and toJson writes the same fields back. The type passed to the constructor
 * and to fromJson only chooses the load_timeout default: 9 when it is 1 and 29 otherwise.
 * testGroup and loadLimit take no part in either conversion, so they keep whatever callers assign.
 */
package com.vallania.sdk.base.common.setting.model;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

/**
 * Per-slot ad unit configuration — controls display, click behavior,
 * and reward parameters for a single ad unit (unitId).
 */
public final class AdUnitSetting {
    public String unitId;
    /**
     * Taken from load_timeout; the fallback depends on the constructor type.
     */
    public int loadTimeout;
    public int displayZm;
    public int accessoryId;
    public int ctaButtonAnimation;
    public long refreshInterval;
    public int closeBtClickCount;
    public int maxRefreshCount;
    public int closeBtHotspot;
    public int closeConfirm;
    public int lastCloseDelay;
    public int navButtonEnable;
    public int navButtonDelay;
    public int videoErrorRule;
    public String rewardId;
    public String rewardName;
    public int rewardAmount;
    public int clickableArea;
    public int minRefreshIntervalMs;
    public int videoStuckTimeout;
    public int videoSkipResult;
    public long lastUpdateTime;
    public boolean autoRefresh;
    public boolean videoLoop;
    public int enableCct;
    public int trackRetryMaxCount;
    public String unitSettingTestIds;
    /** The test group the unit falls in (sent as at_group); no key sets it. */
    public String testGroup;
    /** Positive turns on recording of the last load time per placement; no key sets it. */
    public int loadLimit;

    public AdUnitSetting(int type) {
        // unitSettingTestIds and testGroup are not assigned here and start null; autoRefresh
        // starts false and loadLimit 0.
        this.unitId = "";
        // Example: new AdUnitSetting(1) gets 9, while new AdUnitSetting(2) or any other value gets
        // 29.
        if (type == 1) {
            this.loadTimeout = 9;
        } else {
            this.loadTimeout = 29;
        }
        this.displayZm = 1;
        this.accessoryId = 0;
        this.ctaButtonAnimation = 0;
        this.closeBtClickCount = 1;
        this.closeBtHotspot = 0;
        this.enableCct = 1;
        this.videoStuckTimeout = 4;
        this.closeConfirm = 1;
        this.videoSkipResult = 1;
        this.navButtonEnable = 1;
        this.navButtonDelay = 3;
        this.lastCloseDelay = 5;
        this.videoErrorRule = 0;
        this.rewardId = "345621";
        this.rewardName = "Reward";
        this.rewardAmount = 0;
        // These defaults (refreshInterval 0, maxRefreshCount 0, videoLoop false) differ from
        // fromJson's key fallbacks of 30000, 10 and true, so an object from empty input and one
        // from JSON lacking those keys do not match.
        this.refreshInterval = 0L;
        this.maxRefreshCount = 0;
        this.clickableArea = 0;
        this.videoLoop = false;
        this.minRefreshIntervalMs = 0;
        this.lastUpdateTime = 0L;
        this.trackRetryMaxCount = 3;
    }

    /**
     * Parse from JSON string.
     */
    public static AdUnitSetting fromJson(int type, String str) {
        AdUnitSetting adUnitSettingResponse = new AdUnitSetting(type);
        // Null or empty input returns the constructor defaults unchanged rather than null, unlike
        // the section classes.
        if (TextUtils.isEmpty(str)) {
            return adUnitSettingResponse;
        }
        try {
            // Text that is not valid JSON throws here, so the catch returns the object with every
            // constructor default.
            JSONObject jSONObject = new JSONObject(str);
            // A missing unit_id keeps the empty string, never null.
            adUnitSettingResponse.unitId = jSONObject.optString("unit_id", "");
            if (type == 1) {
                // optInt truncates a fractional value, so 9.8 gives 9, and a non-numeric value
                // falls back to the default.
                adUnitSettingResponse.loadTimeout = jSONObject.optInt("load_timeout", 9);
            } else {
                adUnitSettingResponse.loadTimeout = jSONObject.optInt("load_timeout", 29);
            }
            adUnitSettingResponse.displayZm = jSONObject.optInt("is_display_zm", 1);
            adUnitSettingResponse.lastCloseDelay = jSONObject.optInt("last_close_delay", 5);
            adUnitSettingResponse.closeBtClickCount = jSONObject.optInt("close_bt_click_count", 1);
            adUnitSettingResponse.closeBtHotspot = jSONObject.optInt("close_bt_hotspot", 0);
            adUnitSettingResponse.accessoryId = jSONObject.optInt("accessory_id", 0);
            adUnitSettingResponse.ctaButtonAnimation = jSONObject.optInt("cta_button_animation", 0);
            adUnitSettingResponse.closeConfirm = jSONObject.optInt("close_confirm", 1);
            adUnitSettingResponse.videoSkipResult = jSONObject.optInt("video_skip_result", 1);
            adUnitSettingResponse.navButtonEnable = jSONObject.optInt("nav_button_enable", 1);
            adUnitSettingResponse.navButtonDelay = jSONObject.optInt("nav_button_delay", 3);
            adUnitSettingResponse.videoErrorRule = jSONObject.optInt("video_error_rule", 0);
            adUnitSettingResponse.rewardId = jSONObject.optString("reward_id", "345621");
            adUnitSettingResponse.rewardName = jSONObject.optString("reward_name", "Reward");
            adUnitSettingResponse.rewardAmount = jSONObject.optInt("reward_amount", 0);
            // autoRefresh falls back to false both here and in the constructor.
            adUnitSettingResponse.autoRefresh = jSONObject.optBoolean("auto_refresh", false);
            // Read as an int and widened into the long field.
            adUnitSettingResponse.refreshInterval = jSONObject.optInt("refresh_interval", 30000);
            adUnitSettingResponse.maxRefreshCount = jSONObject.optInt("max_refresh_count", 10);
            adUnitSettingResponse.clickableArea = jSONObject.optInt("clickable_area", 0);
            adUnitSettingResponse.videoLoop = jSONObject.optBoolean("video_loop", true);
            adUnitSettingResponse.minRefreshIntervalMs = jSONObject.optInt("min_refresh_interval_ms", 0);
            adUnitSettingResponse.enableCct = jSONObject.optInt("enable_cct", 1);
            adUnitSettingResponse.videoStuckTimeout = jSONObject.optInt("video_stuck_timeout", 4);
            // lastUpdateTime uses a camel-case key, unlike the snake_case keys around it, and
            // toJson writes it under the same name.
            adUnitSettingResponse.lastUpdateTime = jSONObject.optLong("lastUpdateTime", 0);
            adUnitSettingResponse.trackRetryMaxCount = jSONObject.optInt("track_retry_max_count", 3);
            // A missing key gives "", so after parsing this field is never null, while on a
            // constructed object it is.
            adUnitSettingResponse.unitSettingTestIds = jSONObject.optString("unitsetting_test_ids");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("AdUnitSettingResponse, e = ", e));
        }
        return adUnitSettingResponse;
    }

    /**
     * Serialize to JSON string.
     */
    public static String toJson(AdUnitSetting obj) {
        // A null obj throws NullPointerException at the first field read; it is caught below,
        // logged, and "{}" is returned.
        JSONObject jsonObject = new JSONObject();
        try {
            // Null strings leave their key out, so fromJson restores the fallback (e.g. "Reward")
            // on the next parse.
            if (obj.unitId != null) {
                jsonObject.put("unit_id", obj.unitId);
            }
            // Every numeric field is written unconditionally, including defaults, so the output
            // always carries these keys.
            jsonObject.put("load_timeout", obj.loadTimeout);
            jsonObject.put("is_display_zm", obj.displayZm);
            jsonObject.put("accessory_id", obj.accessoryId);
            jsonObject.put("cta_button_animation", obj.ctaButtonAnimation);
            jsonObject.put("close_bt_click_count", obj.closeBtClickCount);
            jsonObject.put("close_bt_hotspot", obj.closeBtHotspot);
            jsonObject.put("close_confirm", obj.closeConfirm);
            jsonObject.put("video_skip_result", obj.videoSkipResult);
            jsonObject.put("nav_button_enable", obj.navButtonEnable);
            jsonObject.put("nav_button_delay", obj.navButtonDelay);
            jsonObject.put("last_close_delay", obj.lastCloseDelay);
            jsonObject.put("video_error_rule", obj.videoErrorRule);
            if (obj.rewardId != null) {
                jsonObject.put("reward_id", obj.rewardId);
            }
            if (obj.rewardName != null) {
                jsonObject.put("reward_name", obj.rewardName);
            }
            jsonObject.put("reward_amount", obj.rewardAmount);
            jsonObject.put("auto_refresh", obj.autoRefresh);
            // Written as a long; fromJson reads it back with optInt.
            jsonObject.put("refresh_interval", obj.refreshInterval);
            jsonObject.put("max_refresh_count", obj.maxRefreshCount);
            jsonObject.put("clickable_area", obj.clickableArea);
            jsonObject.put("video_loop", obj.videoLoop);
            jsonObject.put("min_refresh_interval_ms", obj.minRefreshIntervalMs);
            jsonObject.put("enable_cct", obj.enableCct);
            jsonObject.put("video_stuck_timeout", obj.videoStuckTimeout);
            // Written so that a timestamp kept on this unit survives a round trip.
            jsonObject.put("lastUpdateTime", obj.lastUpdateTime);
            jsonObject.put("track_retry_max_count", obj.trackRetryMaxCount);
            if (obj.unitSettingTestIds != null) {
                jsonObject.put("unitsetting_test_ids", obj.unitSettingTestIds);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdUnitSetting] toJsonString Failed: ", e));
        }
        return jsonObject.toString();
    }

    @Override
    public final String toString() {
        // Lists only some of the fields; the load, refresh and click fields are not shown.
        return "AdUnitSettingResponse{unitId=" + this.unitId + ", closeConfirm=" + this.closeConfirm + ", videoLSkipResult=" + this.videoSkipResult + ", navButtonEnable=" + this.navButtonEnable + ", navButtonDelay=" + this.navButtonDelay + ", lastCloseDelay=" + this.lastCloseDelay + ", videoErrorRule=" + this.videoErrorRule + ", rewardId='" + this.rewardId + "', rewardName='" + this.rewardName + "', rewardAmount=" + this.rewardAmount + ", videoStuckTimeout=" + this.videoStuckTimeout + ", lastUpdateTime=" + this.lastUpdateTime + '}';
    }

    // the same conversions under the names other callers use
    public static AdUnitSetting parse(int type, String str) {
        // Same defaulting rules as fromJson: empty input yields constructor defaults, not null.
        return fromJson(type, str);
    }

    public static String toJsonString(AdUnitSetting obj) {
        return toJson(obj);
    }
}
