/*
 * Builds a bid request URL: the configured urlPrefix followed by a Base64 string that packs 25
 * pipe-separated device, app, time-zone and consent fields plus a verification hash. Returns null
 * when either the caller's prefix or the configured urlPrefix is empty.
 */
package com.vallania.sdk.base.common.bid;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.metadata.AppInfo;
import com.vallania.sdk.base.common.metadata.ConsentInfo;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.util.HashUtils;
import com.vallania.sdk.base.manager.ConsentState;
import com.vallania.sdk.base.manager.ConsentStateHolder;

import java.util.TimeZone;

public abstract class BidUrlBuilder {

    public static String buildBidUrl(String prefix, long timeout) {
        if (TextUtils.isEmpty(prefix)){
            return null;
        }
        String urlPrefix = SdkSettings.AdSettings.instance.urlPrefix;
        if (TextUtils.isEmpty(urlPrefix)){
            return null;
        }
        // The hash input is urlPrefix, prefix and timeout joined by underscores, e.g. "P_abc_3000"
        // for a timeout of 3000.
        String verify = HashUtils.hash(String.format("%1$s_%2$s_%3$s", urlPrefix, prefix,timeout));
        DeviceMetadata metaData = MetadataHolder.instance;
        int screenWidth = metaData.deviceInfo.context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = metaData.deviceInfo.context.getResources().getDisplayMetrics().heightPixels;
        String uuid = metaData.getUuid();
        String gaid = TextUtils.isEmpty(metaData.deviceInfo.gaid) ? "" : metaData.deviceInfo.gaid;
        String oaid = TextUtils.isEmpty(metaData.deviceInfo.oaid) ? "" : metaData.deviceInfo.oaid;
        ConsentState consent = ConsentStateHolder.instance;
        // Without consent, the three device identifiers are blanked and limitTracking below
        // becomes 1.
        if (!consent.isAllowed()) {
            gaid = "";
            oaid = "";
            uuid = "";
        }
        String isLimitedStr = metaData.deviceInfo.limitAdTracking ? "1" : "0";
        AppInfo appInfo = metaData.appInfo;
        //获取设备时区
        int timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60);
        String timeZoneId = TimeZone.getDefault().getID();
        int limitTracking = consent.isAllowed() ? 0 : 1;
        int doNotTrack = VallaNiaAds.isDoNotTrackStatus() ? 1 : 0;
        String consentString = consent.consentInfo == null ? "" : consent.consentInfo.consentString;
        int gdprConsent = VallaNiaAds.isGDPRConsent() ? 1 : 0;
        // Defaults to 1 when no consent info is stored. It only affects the output when a
        // non-empty consent string exists.
        int consentGiven = 1;
        ConsentInfo consentInfo = consent.consentInfo;
        if (consentInfo != null) {
            consentGiven = consentInfo.consentGiven ? 1 : 0;
        }
        // a stored consent string takes precedence over the global GDPR flag
        if (!TextUtils.isEmpty(consentString)) {
            gdprConsent = consentGiven;
        }
        // Twenty-five fields in fixed order, with the twelfth always empty. gdprConsent is written
        // inverted, so a consent of 1 is sent as 0.
        String info = String.format("%1$s|%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s|%9$s|%10$s|%11$s|%12$s|%13$s|%14$s|%15$s|%16$s|%17$s|%18$s|%19$s|%20$s|%21$s|%22$s|%23$s|%24$s|%25$s",
            "Android", Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.BRAND,
            Build.MODEL, metaData.deviceInfo.platformCode, screenWidth, screenHeight, uuid, gaid, oaid, "", isLimitedStr,
            appInfo.appId, appInfo.appName, appInfo.bundleId, appInfo.versionCode, "2.0.2.0",timezoneOffset, timeZoneId,
                metaData.deviceInfo.userAgent, limitTracking,
                doNotTrack,
                gdprConsent ^ 1,
                DeviceMetadata.getTcfPrivacyJson());

        // Flag 2 is Base64.NO_WRAP, which keeps the encoded tail free of line breaks so it can be
        // appended directly to the prefix. The verify hash is the last pipe-separated field inside
        // the encoding.
        return urlPrefix + Base64.encodeToString(String.format("%1$s|%2$s", info, verify).getBytes(), 2);
    }
}
