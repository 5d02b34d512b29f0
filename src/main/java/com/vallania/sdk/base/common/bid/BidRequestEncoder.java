/*
 * Builds an encoded bid parameter string from a signature and device data. The signature is a hash
 * over the configured token, the bid floor and a timestamp. It is appended to a pipe-separated
 * record of device, app and locale fields, and the whole is Base64-encoded and prefixed with the
 * raw token. Returns null when the bid floor or token is empty. It reads shared state from
 * SettingsHolder, MetadataHolder and AdManagerHolder, so those must be set before calling.
 */
package com.vallania.sdk.base.common.bid;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.vallania.sdk.base.common.metadata.AppMetaData;
import com.vallania.sdk.base.common.metadata.DeviceMetaData;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.HashUtils;
import com.vallania.sdk.base.manager.AdManagerHolder;

import java.util.TimeZone;

public abstract class BidRequestEncoder {

    public static String encodeBidParams(String bidFloor, long timeStamp) {
        // A null or empty bid floor returns null before any settings or metadata are read.
        if (TextUtils.isEmpty(bidFloor)) return null;

        String requestPrefix = SettingsHolder.settings.config.token;
        if (TextUtils.isEmpty(requestPrefix)) return null;

        //签名
        String result = String.format("%1$s_%2$s_%3$s", requestPrefix, bidFloor, timeStamp);

        // The hashed string joins token, floor and timestamp with underscores; token "t", floor
        // "1.5" and timestamp 100 give "t_1.5_100".
        String sign = HashUtils.hash(result);

        DeviceMetadata deviceMetadata = MetadataHolder.deviceMetadata;
        int width = deviceMetadata.getScreenWidth();
        int height = deviceMetadata.getScreenHeight();
        String deviceId = deviceMetadata.getDeviceId();
        String advertisingId = deviceMetadata.deviceInfo.cachedAdvertisingId;
        // Missing identifiers become empty strings, so the record keeps its fixed field count.
        if (TextUtils.isEmpty(advertisingId)) advertisingId = "";
        String oaid = deviceMetadata.deviceInfo.cachedOaid;
        if (TextUtils.isEmpty(oaid)) oaid = "";

        // When private info may not be sent, all three identifiers are blanked, but their slots
        // stay in the record as empty fields.
        if (!AdManagerHolder.manager.shouldSendPrivateInfo()) {
            oaid = advertisingId = deviceId = "";
        }

        String osName = "Android";
        String brandName = Build.BRAND;
        String device_level = "";
        String limitAdTracing = deviceMetadata.deviceInfo.limitAdTracking ? "1" : "0";
        Integer orientationCurrent = deviceMetadata.deviceInfo.appContext.getResources().getConfiguration().orientation;
        AppMetaData appMetaData = deviceMetadata.appMetaData;
        String appLabel = appMetaData.appLabel;
        String packageName = appMetaData.packageName;
        String versionName = appMetaData.versionName;
        Integer versionCode = appMetaData.versionCode;
        String sdkVersion = "2.0.7.0";
        // offset from GMT in minutes
        int gmtOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        String timezone = TimeZone.getDefault().getID();
        String locale_lan = DeviceMetaData.getLanguage();

        // The 21 fields are positional, so inserting or reordering one shifts every later field.
        String value = String.format("%1$s|%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s|%9$s|%10$s|%11$s|%12$s|%13$s|" +
                        "%14$s|%15$s|%16$s|%17$s|%18$s|%19$s|%20$s|%21$s"
                , osName, Build.VERSION.SDK_INT, Build.MANUFACTURER, brandName, Build.MODEL, orientationCurrent,
                width, height, deviceId, advertisingId, oaid, device_level, limitAdTracing, appLabel, packageName,
                versionName, versionCode, sdkVersion, gmtOffset, timezone, locale_lan);

        String contentValue = String.format("%1$s|%2$s", value, sign);
        // NO_WRAP keeps the Base64 output on a single line with no line breaks.
        String base64EncValue = Base64.encodeToString(contentValue.getBytes(), Base64.NO_WRAP);
        // The token is prepended unencoded, directly followed by the Base64 text.
        return new StringBuilder().append(requestPrefix).append(base64EncValue).toString();
    }

}
