/*
 * Holds reward timing values and five display strings with English defaults, and converts them to
 * and from JSON under matching keys.
 */
package com.vallania.sdk.base.common.setting.model;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

/**
 * Reward 设置数据
 */
public final class RewardSettingResponse {

    /**
     * rewardSetTime and unitSetTime default to 7200 and 3600, both in the constructor and as
     * fallbacks in fromJson.
     */
    public int rewardSetTime;

    public int unitSetTime;

    public String confirmTitle;

    public String confirmDescription;

    public String confirmRv;

    public String countdownText;

    public String navButtonText;

    /**
     * Not set by the constructor, so it is 0 until parsed; read and written under the camelCase
     * key lastUpdateTime.
     */
    public long lastUpdateTime;

    public RewardSettingResponse() {
        this.rewardSetTime = 7200;
        this.unitSetTime = 3600;
        this.confirmTitle = "Exit before reward?";
        this.confirmDescription = "Watch a few more seconds to earn your reward";
        this.confirmRv = "Keep Watching";
        this.countdownText = "Skip in";
        this.navButtonText = "install";
    }

    /**
     * Empty or null input returns the constructor defaults; malformed JSON throws in the
     * JSONObject constructor before any field is set, so the catch also returns pure defaults.
     * Each missing key falls back to the same value the constructor uses.
     */
    public static RewardSettingResponse fromJson(String rewardSettingJson) {
        RewardSettingResponse response = new RewardSettingResponse();
        if (TextUtils.isEmpty(rewardSettingJson)) {
            return response;
        }
        try {
            JSONObject jsonObject = new JSONObject(rewardSettingJson);
            response.rewardSetTime = jsonObject.optInt("reward_set_time", 7200);
            response.unitSetTime = jsonObject.optInt("unit_set_time", 3600);
            response.confirmTitle = jsonObject.optString("confirm_title", "Exit before reward?");
            response.confirmDescription = jsonObject.optString("confirm_description", "Watch a few more seconds to earn your reward");
            response.confirmRv = jsonObject.optString("confirm_rv", "Keep Watching");
            response.countdownText = jsonObject.optString("countdown_text", "Skip in");
            response.navButtonText = jsonObject.optString("nav_button_text", "install");
            response.lastUpdateTime = jsonObject.optLong("lastUpdateTime", 0);
            return response;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "toAdResponse, e = " + e);
            return response;
        }

    }

    /**
     * Null strings are skipped instead of written, so fromJson restores their defaults; the two
     * times and lastUpdateTime are written unconditionally. A null argument throws inside the try,
     * is logged, and yields "{}".
     */
    public static String toJson(RewardSettingResponse rewardSettingResponse) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("reward_set_time", rewardSettingResponse.rewardSetTime);
            jsonObject.put("unit_set_time", rewardSettingResponse.unitSetTime);
            if (rewardSettingResponse.confirmTitle != null) {
                jsonObject.put("confirm_title", rewardSettingResponse.confirmTitle);
            }
            if (rewardSettingResponse.confirmDescription != null) {
                jsonObject.put("confirm_description", rewardSettingResponse.confirmDescription);
            }
            if (rewardSettingResponse.confirmRv != null) {
                jsonObject.put("confirm_rv", rewardSettingResponse.confirmRv);
            }
            if (rewardSettingResponse.countdownText != null) {
                jsonObject.put("countdown_text", rewardSettingResponse.countdownText);
            }
            if (rewardSettingResponse.navButtonText != null) {
                jsonObject.put("nav_button_text", rewardSettingResponse.navButtonText);
            }
            jsonObject.put("lastUpdateTime", rewardSettingResponse.lastUpdateTime);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [RewardSetting] toJsonString Failed: " + e);
            return jsonObject.toString();
        }
        return jsonObject.toString();
    }

    /**
     * Prints all eight fields, quoting the string values.
     */
    @Override
    public String toString() {
        return "RewardSettingResponse{" +
                "rewardSetTime=" + rewardSetTime +
                ", unitSetTime=" + unitSetTime +
                ", confirmTitle='" + confirmTitle + '\'' +
                ", confirmDescription='" + confirmDescription + '\'' +
                ", confirmRv='" + confirmRv + '\'' +
                ", countdownText='" + countdownText + '\'' +
                ", navButtonText='" + navButtonText + '\'' +
                ", lastUpdateTime=" + lastUpdateTime +
                '}';
    }
}
