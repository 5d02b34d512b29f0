/*
 * Holds one settings section per ad type and converts the whole set to and from a JSON string.
 * fromJson reads each section's value as a string and hands it to that section class's own
 * fromJson, which returns null for empty text, so absent sections stay null. toJson does the
 * reverse and nests each section's JSON as an object. markUpdated stamps sections with the current
 * time, and getExpireSeconds picks a section's unit_set_time by AdType.
 */
package com.vallania.sdk.base.common.setting.model;

import com.vallania.sdk.base.common.AdType;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

/**
 * Top-level ad setting response model, contains the reward, banner,
 * native and interstitial settings.
 */
public final class AdSettingModel {
    /**
     * Filled from the reward_setting key and read for AdType.REWARDED_VIDEO.
     */
    public InterstitialSetting rewardSetting;
    public NativeSetting nativeSetting;
    public BannerSetting bannerSetting;
    /**
     * Filled from the interstitial_setting key and read for AdType.INTERSTITIAL.
     */
    public AdStyleSetting interstitialSetting;
    public String testIds;

    /**
     * Parse from JSON string.
     */
    public static AdSettingModel fromJson(String str) {
        // Returned with every field null for null or empty input, and also when the text is not
        // valid JSON.
        AdSettingModel adTypeSettingResponse = new AdSettingModel();
        if (TextUtils.isEmpty(str)) {
            return adTypeSettingResponse;
        }
        try {
            JSONObject jSONObject = new JSONObject(str);
            // optString on a nested object yields its text, e.g. {"unit_set_time":600}, which the
            // section parser reads again; a missing key yields "" and so a null section.
            adTypeSettingResponse.rewardSetting = InterstitialSetting.fromJson(jSONObject.optString("reward_setting"));
            adTypeSettingResponse.bannerSetting = BannerSetting.fromJson(jSONObject.optString("banner_setting"));
            adTypeSettingResponse.nativeSetting = NativeSetting.fromJson(jSONObject.optString("native_setting"));
            adTypeSettingResponse.interstitialSetting = AdStyleSetting.fromJson(jSONObject.optString("interstitial_setting"));
            // A missing key gives "" here, not null.
            adTypeSettingResponse.testIds = jSONObject.optString("adtypesetting_test_ids");
            return adTypeSettingResponse;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toAdResponse, e = ", e));
            return adTypeSettingResponse;
        }
    }

    /**
     * Serialize to JSON string.
     */
    public static String toJson(AdSettingModel obj) {
        JSONObject jsonObject = new JSONObject();
        if (obj == null) {
            return jsonObject.toString();
        } else {
            try {
                // A null section is written as {} rather than omitted, so after a round trip
                // fromJson sees "{}" and builds a section with constructor defaults instead of
                // null.
                jsonObject.put("reward_setting", new JSONObject(InterstitialSetting.toJson(obj.rewardSetting)));
                jsonObject.put("banner_setting", new JSONObject(BannerSetting.toJson(obj.bannerSetting)));
                jsonObject.put("native_setting", new JSONObject(NativeSetting.toJson(obj.nativeSetting)));
                jsonObject.put("interstitial_setting", new JSONObject(AdStyleSetting.toJson(obj.interstitialSetting)));
                if (obj.testIds != null) {
                    jsonObject.put("adtypesetting_test_ids", obj.testIds);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdTypeSetting] toJsonString Failed: ", e));
            }
            return jsonObject.toString();
        }
    }

    /**
     * Sets lastUpdateTime to now on the reward setting if present, else on the
     * banner setting if present, else on the native and interstitial settings.
     */
    public final void markUpdated() {
        long now = System.currentTimeMillis();
        if (rewardSetting != null) {
            rewardSetting.lastUpdateTime = now;
        } else if (bannerSetting != null) {
            bannerSetting.lastUpdateTime = now;
        } else {
            if (nativeSetting != null) {
                nativeSetting.lastUpdateTime = now;
            }
            if (interstitialSetting != null) {
                interstitialSetting.lastUpdateTime = now;
            }
        }
    }

    /**
     * How long, in seconds, a unit setting of the given type stays fresh: the unit_set_time of that
     * type's section, 3600 when the section is absent.
     */
    public final int getExpireSeconds(AdType adType) {
        // Example: BANNER with a banner section parsed from {"unit_set_time":600} returns 600;
        // BANNER with no banner section, or any type not listed here, returns 3600.
        if (adType == AdType.REWARDED_VIDEO && rewardSetting != null) {
            return rewardSetting.unitSetTime;
        }
        if (adType == AdType.INTERSTITIAL && interstitialSetting != null) {
            return interstitialSetting.unitSetTime;
        }
        if (adType == AdType.BANNER && bannerSetting != null) {
            return bannerSetting.unitSetTime;
        }
        if (adType == AdType.NATIVE && nativeSetting != null) {
            return nativeSetting.unitSetTime;
        }
        return 3600;
    }

    public static AdSettingModel parse(String str) {
        return fromJson(str);
    }

    public static String toJsonString(AdSettingModel obj) {
        return toJson(obj);
    }
}
