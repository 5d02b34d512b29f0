/*
 * Settings model that AdSettingModel fills from the reward_setting section: numeric timers, the
 * exit-confirmation texts and button labels, converted to and from JSON. The constructor and
 * fromJson share the same default for every field except watchingAdText, which the constructor
 * leaves null while fromJson falls back to a fixed sentence. toJson skips null strings and writes
 * lastUpdateTime, so a timestamp stamped by AdSettingModel.markUpdated is kept through a round
 * trip.
 */
package com.vallania.sdk.base.common.setting.model;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

public final class InterstitialSetting {
    /**
     * Shared constructor-built instance whose public fields any holder can change.
     */
    public static final InterstitialSetting DEFAULT = new InterstitialSetting();
    public int exitConfirm;
    public String confirmDefaultDescription;
    public String confirmDescription;
    public String confirmRv;

    public long lastUpdateTime;
    public String navButtonText;

    public int rewardSetTime;
    /**
     * Returned by AdSettingModel.getExpireSeconds for AdType.REWARDED_VIDEO.
     */
    public int unitSetTime;
    public String confirmTitle;
    public String countdownText;
    public String watchingAdText;

    public InterstitialSetting() {
        this.rewardSetTime = 7200;
        this.unitSetTime = 3600;
        this.confirmTitle = "Exit before reward?";
        this.confirmDescription = "Watch & to earn your reward!";
        this.confirmDefaultDescription = "Watch full video to unlock your reward.";
        this.confirmRv = "Keep Watching";
        this.countdownText = "Skip in";
        this.navButtonText = "install";
        this.exitConfirm = 1;
        this.lastUpdateTime = 0;
    }

    /**
     * Parse from JSON string.
     */
    public static InterstitialSetting fromJson(String str) {
        // Null or empty text gives null, so AdSettingModel keeps the reward section absent.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        // Created before parsing so that invalid JSON still returns defaults, with watchingAdText
        // left null because the throw happens before that key is read.
        InterstitialSetting rewardSettingResponse = new InterstitialSetting();
        try {
            JSONObject jSONObject = new JSONObject(str);
            // A numeric string such as "600" is accepted as 600, while a non-numeric value such as
            // "x" leaves 7200.
            rewardSettingResponse.rewardSetTime = jSONObject.optInt("reward_set_time", 7200);
            rewardSettingResponse.unitSetTime = jSONObject.optInt("unit_set_time", 3600);
            // Each text falls back only when its key is missing; an empty string in the JSON is
            // kept as empty.
            rewardSettingResponse.confirmTitle = jSONObject.optString("confirm_title", "Exit before reward?");
            rewardSettingResponse.confirmDescription = jSONObject.optString("confirm_description", "Watch & to earn your reward!");
            rewardSettingResponse.confirmDefaultDescription = jSONObject.optString("confirm_default_description", "Watch full video to unlock your reward.");
            rewardSettingResponse.confirmRv = jSONObject.optString("confirm_rv", "Keep Watching");
            rewardSettingResponse.countdownText = jSONObject.optString("countdown_text", "Skip in");
            rewardSettingResponse.navButtonText = jSONObject.optString("nav_button_text", "install");
            rewardSettingResponse.exitConfirm = jSONObject.optInt("exit_confirm", 1);
            rewardSettingResponse.lastUpdateTime = jSONObject.optLong("lastUpdateTime", 0);
            // This fallback wording also differs from AdStyleSetting's default text.
            rewardSettingResponse.watchingAdText = jSONObject.optString("watching_ad_text", "people are viewing this item right now");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toAdResponse, e = ", e));
        }
        return rewardSettingResponse;
    }

    /**
     * Serialize to JSON string.
     */
    public static String toJson(InterstitialSetting obj) {
        // Null input yields "{}", which AdSettingModel nests as an empty reward_setting object.
        JSONObject jsonObject = new JSONObject();
        if (obj == null) {
            return jsonObject.toString();
        } else {
            try {
                jsonObject.put("reward_set_time", obj.rewardSetTime);
                jsonObject.put("unit_set_time", obj.unitSetTime);
                // A null text leaves its key out, and the next fromJson restores that key's
                // fallback text.
                if (obj.confirmTitle != null) {
                    jsonObject.put("confirm_title", obj.confirmTitle);
                }
                if (obj.confirmDescription != null) {
                    jsonObject.put("confirm_description", obj.confirmDescription);
                }
                if (obj.confirmDefaultDescription != null) {
                    jsonObject.put("confirm_default_description", obj.confirmDefaultDescription);
                }
                if (obj.confirmRv != null) {
                    jsonObject.put("confirm_rv", obj.confirmRv);
                }
                if (obj.countdownText != null) {
                    jsonObject.put("countdown_text", obj.countdownText);
                }
                if (obj.navButtonText != null) {
                    jsonObject.put("nav_button_text", obj.navButtonText);
                }
                // exit_confirm and lastUpdateTime are written even at their defaults.
                jsonObject.put("exit_confirm", obj.exitConfirm);
                jsonObject.put("lastUpdateTime", obj.lastUpdateTime);
                if (obj.watchingAdText != null) {
                    jsonObject.put("watching_ad_text", obj.watchingAdText);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [RewardSetting] toJsonString Failed: ", e));
            }
            return jsonObject.toString();
        }
    }

    // the same calls under the names AdTypeSetting uses
    public static InterstitialSetting parse(String str) {
        return fromJson(str);
    }

    public static String toJsonString(InterstitialSetting obj) {
        return toJson(obj);
    }
}
