/*
 * Settings model for the interstitial_setting section: the constructor sets defaults, fromJson
 * overlays values read from a JSON string, and toJson writes them back under the same keys.
 * lastUpdateTime is included, so a timestamp set by AdSettingModel.markUpdated survives a round
 * trip.
 */
package com.vallania.sdk.base.common.setting.model;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

public final class AdStyleSetting {
    /**
     * One shared instance built by the constructor; its fields are public, so a write through it
     * is seen by every holder.
     */
    public static final AdStyleSetting DEFAULT = new AdStyleSetting();
    public int interstitialSetTime;
    public int unitSetTime;
    public long lastUpdateTime;
    public String watchingAdText;

    public AdStyleSetting() {
        this.unitSetTime = 3600;
        this.interstitialSetTime = 7200;
        this.lastUpdateTime = 0;
        this.watchingAdText = "People Are Viewing This Right Now";
    }

    public static AdStyleSetting fromJson(String str) {
        // Null or empty text gives null, which AdSettingModel keeps as an absent section;
        // malformed JSON instead gives an object with the constructor defaults.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        AdStyleSetting interstitialSettingResponse = new AdStyleSetting();
        try {
            JSONObject jSONObject = new JSONObject(str);
            // A missing key or a value that is not a number keeps the given default, e.g. 7200.
            interstitialSettingResponse.interstitialSetTime = jSONObject.optInt("interstitial_set_time", 7200);
            interstitialSettingResponse.unitSetTime = jSONObject.optInt("unit_set_time", 3600);
            interstitialSettingResponse.watchingAdText = jSONObject.optString("watching_ad_text", "People Are Viewing This Right Now");
            interstitialSettingResponse.lastUpdateTime = jSONObject.optLong("lastUpdateTime", 0);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toAdResponse, e = ", e));
        }
        return interstitialSettingResponse;
    }

    public static String toJson(AdStyleSetting obj) {
        JSONObject jsonObject = new JSONObject();
        if (obj == null) {
            return jsonObject.toString();
        } else {
            try {
                jsonObject.put("interstitial_set_time", obj.interstitialSetTime);
                jsonObject.put("unit_set_time", obj.unitSetTime);
                // A null text leaves the key out, and fromJson then restores the default text.
                if (obj.watchingAdText != null) {
                    jsonObject.put("watching_ad_text", obj.watchingAdText);
                }
                jsonObject.put("lastUpdateTime", obj.lastUpdateTime);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [InterstitialSetting] toJsonString Failed: ", e));
            }
            return jsonObject.toString();
        }
    }
}
