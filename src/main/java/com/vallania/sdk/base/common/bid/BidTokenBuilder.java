/*
 * Reads the token prefix from the shared setting manager after submitting a refresh for it. It
 * then pulls device, app, time zone and consent values from MetadataProvider, ConsentManager and
 * VallaNiaAds into one pipe-separated string. Nothing is cached, so every call recomputes all
 * fields. It returns null, not a token, when the unit id or the prefix is empty.
 */
package com.vallania.sdk.base.common.bid;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.metadata.AppMetaData;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.metadata.MetadataProvider;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.HashUtil;
import com.vallania.sdk.base.manager.ConsentChecker;
import com.vallania.sdk.base.manager.ConsentManager;

import java.util.TimeZone;

/**
 * Builds the bid token: the configured token prefix followed by a Base64
 * (no wrap) encoding of device and app details plus a hash of the prefix,
 * the ad unit id and the given time.
 */
public abstract class BidTokenBuilder {

    public static String buildBidToken(String adUnitId, long currentTime) {
        // No token without a unit id; callers get null, not an empty string.
        if (TextUtils.isEmpty(adUnitId)) {
            return null;
        }
        AppSettingManager prefixHolder = AppSettingHolder.settingManager;
        // Submits a settings refresh task for the token prefix through the executor manager before
        // the prefix is read from the same setting manager instance.
        ExecutorManager.execute(new AppSettingInitTask(prefixHolder, false, "tokenPrefix"), "AppSetting_checkUpdate");
        String prefix = prefixHolder.appSetting.tokenPrefix;
        if (TextUtils.isEmpty(prefix)) {
            return null;
        }
        // The hash input joins prefix, unit id and time with underscores, e.g. prefix "p", unit
        // "u1" and time 1000 give "p_u1_1000", so the same unit yields a different hash for each
        // time value.
        String unitHash = HashUtil.hash(String.format("%1$s_%2$s_%3$s", prefix, adUnitId, currentTime));
        DeviceMetadata metadata = MetadataProvider.instance;
        int screenWidth = metadata.getScreenWidth();
        int screenHeight = metadata.getScreenHeight();
        String deviceId = metadata.getDeviceId();

        // A missing OAID or Android ID is sent as an empty string.
        String safeOaid = TextUtils.isEmpty(metadata.deviceInfo.oaid) ? "" : metadata.deviceInfo.oaid;
        String safeAndroidId = TextUtils.isEmpty(metadata.deviceInfo.androidId) ? "" : metadata.deviceInfo.androidId;

        String simId = "";

        ConsentChecker consentChecker = ConsentManager.consentChecker;
        // When isConsentRequired() returns false, device id, OAID and Android ID are all sent as
        // empty strings.
        if (!consentChecker.isConsentRequired()) {
            safeOaid = "";
            safeAndroidId = "";
            deviceId = "";
        }
        String isEmulator = metadata.deviceInfo.isEmulator ? "1" : "0";
        int androidApi = Build.VERSION.SDK_INT;
        Integer sdkTarget = metadata.deviceInfo.sdkTarget;
        AppMetaData appMeta = metadata.appMetaData;
        String appName = appMeta.appName;
        String packageName = appMeta.packageName;
        String bundleVersion = appMeta.versionName;
        Integer bundleVersionCode = appMeta.versionCode;
        String sdkVersionName = "2.0.4.2";
        // getOffset returns milliseconds, including daylight saving, at the current instant;
        // dividing by 60000 gives minutes, e.g. UTC+5:30 gives 19800000 / 60000 = 330, and integer
        // division drops any remainder.
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        String timezoneId = TimeZone.getDefault().getID();
        String gaid = metadata.deviceInfo.gaid;
        int gdprApplies = !consentChecker.isConsentRequired() ? 1 : 0;
        int doNotTrackApplies = VallaNiaAds.isDoNotTrackStatus() ? 1 : 0;
        int trackingLimited = !consentChecker.isAdTrackingLimited() ? 1 : 0;
        String gdprConsent = DeviceMetadata.getGdprConsentJson();

        // Twenty-five fields are joined by "|" in this fixed order; String.format prints a null
        // argument, such as a missing GAID or version code, as the text "null", so the field count
        // stays constant.
        String deviceInfo = String.format("%1$s|%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s|%9$s|%10$s|%11$s|%12$s|%13$s|%14$s|%15$s|%16$s|%17$s|%18$s|%19$s|%20$s|%21$s|%22$s|%23$s|%24$s|%25$s",
                "Android",
                androidApi,
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                sdkTarget,
                screenWidth,
                screenHeight,
                deviceId,
                safeOaid,
                safeAndroidId,
                simId,
                isEmulator,
                appName,
                packageName,
                bundleVersion,
                bundleVersionCode,
                sdkVersionName,
                offsetMinutes,
                timezoneId,
                gaid,
                gdprApplies,
                doNotTrackApplies,
                trackingLimited,
                gdprConsent
        );
        // The unit hash becomes a twenty-sixth field after the device fields.
        String token = String.format("%1$s|%2$s", deviceInfo, unitHash);
        // getBytes() uses the platform default charset; NO_WRAP keeps the Base64 output on one
        // line.
        String tokenBytes = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
        // The prefix is prepended unencoded, ahead of the encoded part.
        return prefix + tokenBytes;
    }
}
