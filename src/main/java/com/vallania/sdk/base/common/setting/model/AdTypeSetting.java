/*
 * Converts the per-ad-type part of the settings between JSON text and an object holding reward,
 * banner and native sub-settings, each parsed and serialized by its own class. Sub-settings are
 * nested as JSON string values rather than objects, and parse reads them back with optString to
 * match.
 */
package com.vallania.sdk.base.common.setting.model;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

/**
 * 广告类型全局配置小单元
 *
 */
public final class AdTypeSetting {

    /**
     * Reward settings use the InterstitialSetting type.
     */
    public InterstitialSetting rewardSetting;

    public BannerSetting bannerSetting;

    public NativeSetting nativeSetting;

    /**
     * Null or empty input gives an object with all three sub-settings null; on a parse error the
     * sub-settings set before the failure are kept.
     */
    public static AdTypeSetting parse(String jsonString) {
        AdTypeSetting adTypeSetting = new AdTypeSetting();
        if (TextUtils.isEmpty(jsonString)) {
            return adTypeSetting;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // optString yields an empty string for a missing key, which is handed to the
            // sub-parser as is.
            InterstitialSetting rewardSetting = InterstitialSetting.parse(jsonObject.optString("reward_setting"));
            adTypeSetting.rewardSetting = rewardSetting;

            BannerSetting bannerSetting = BannerSetting.parse(jsonObject.optString("banner_setting"));
            adTypeSetting.bannerSetting = bannerSetting;

            NativeSetting nativeSetting = NativeSetting.parse(jsonObject.optString("native_setting"));
            adTypeSetting.nativeSetting = nativeSetting;

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("toAdResponse, e = ", e));
        }
        return adTypeSetting;
    }

    /**
     * A sub-setting whose serializer returns null is left out; a null adTypeSetting throws inside
     * the try, so "{}" is returned.
     */
    public static String toJsonString(AdTypeSetting adTypeSetting) {
        JSONObject jsonObject = new JSONObject();
        try {
            String json = InterstitialSetting.toJsonString(adTypeSetting.rewardSetting);
            if (json != null) {
                jsonObject.put("reward_setting",json);
            }

            String bannerJson = BannerSetting.toJsonString(adTypeSetting.bannerSetting);
            if (bannerJson != null) {
                jsonObject.put("banner_setting", bannerJson);
            }

            String nativeJson = NativeSetting.toJsonString(adTypeSetting.nativeSetting);
            if (nativeJson != null) {
                jsonObject.put("native_setting", nativeJson);
            }

        } catch (Exception exception) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AdTypeSetting] toJsonString Failed: ", exception));
        }

        return jsonObject.toString();
    }
}
