/*
 * Groups the reward and banner settings and converts them to and from JSON in which each nested
 * setting is stored as a JSON string value.
 */
package com.vallania.sdk.base.common.setting.model;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

/**
 * AdType 设置数据
 */
public final class AdTypeSettingResponse {

    public RewardSettingResponse rewardSetting;

    public BannerSettingResponse bannerSetting;

    public AdTypeSettingResponse() {
        this.rewardSetting = new RewardSettingResponse();
        this.bannerSetting = new BannerSettingResponse();
    }

    /**
     * Empty input returns both defaults. optString also returns the text of a nested object, so
     * nested objects and string-encoded ones both parse; a missing banner_setting yields an empty
     * string, for which BannerSettingResponse.fromJson returns null, leaving bannerSetting null. A
     * malformed outer string is logged and the defaults returned.
     */
    public static AdTypeSettingResponse fromJson(String adTypeSettingJson) {
        AdTypeSettingResponse response = new AdTypeSettingResponse();
        if (TextUtils.isEmpty(adTypeSettingJson)) {
            return response;
        }
        try {
            JSONObject jsonObject = new JSONObject(adTypeSettingJson);
            response.rewardSetting = RewardSettingResponse.fromJson(jsonObject.optString("reward_setting"));
            response.bannerSetting = BannerSettingResponse.fromJson(jsonObject.optString("banner_setting"));
            return response;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "toAdResponse, e = " + e);
            return response;
        }
    }

    /**
     * The nested values are put as strings, so the output holds escaped JSON text under each key,
     * which fromJson reads back through optString.
     */
    public static String toJson(AdTypeSettingResponse adTypeSettingJson) {
        JSONObject jsonObject = new JSONObject();
        try {
            String rewardSettingString = RewardSettingResponse.toJson(adTypeSettingJson.rewardSetting);
            if (rewardSettingString != null) {
                jsonObject.put("reward_setting", rewardSettingString);
            }
            String bannerSettingString = BannerSettingResponse.toJson(adTypeSettingJson.bannerSetting);
            if (bannerSettingString != null) {
                jsonObject.put("banner_setting", bannerSettingString);
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdTypeSetting] toJsonString Failed: " + e);
            return jsonObject.toString();
        }
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "AdTypeSettingResponse{" +
                "rewardSetting=" + rewardSetting +
                '}';
    }
}
