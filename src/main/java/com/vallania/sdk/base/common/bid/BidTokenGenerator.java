/*
 * Builds an auth token from a campaign id and an end time. It hashes the configured prefix with
 * both values, joins device, network, locale and consent fields into a pipe-separated payload,
 * appends the hash and Base64-encodes the result. The configured prefix is then put in front. The
 * one static method reads the settings, metadata and consent holders directly, so each must be
 * non-null when it is called.
 */
package com.vallania.sdk.base.common.bid;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.metadata.DeviceInfo;
import com.vallania.sdk.base.common.metadata.MetadataProvider;
import com.vallania.sdk.base.common.metadata.MetadataProviderHolder;
import com.vallania.sdk.base.common.setting.AppSetting;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.SettingCheckTask;
import com.vallania.sdk.base.common.util.HashUtil;
import com.vallania.sdk.base.manager.ConsentManager;
import com.vallania.sdk.base.manager.ConsentStatus;

import java.util.TimeZone;

/**
 * Bid Token 生成器
 */
public abstract class BidTokenGenerator {

    /**
     * 创建认证令牌 (Auth Token)
     *
     * @param campaignId 活动ID
     * @param endTime    时间戳
     * @return 生成的认证令牌，格式为: {prefix}{base64_content}；参数为空或没有前缀时返回 null
     */
    public static String createAuthToken(String campaignId, long endTime) {
        // A null or empty campaign id returns null before any settings task is queued.
        if (TextUtils.isEmpty(campaignId)) {
            return null;
        }

        // 获取配置参数
        AppSetting mAppSetting = AppSettingHolder.appSetting;
        // The prefix is read right after the check task is handed to the executor, and this method
        // never waits for that task.
        ExecutorManager.execute(new SettingCheckTask(mAppSetting, false, "tokenPrefix"), "AppSetting_checkUpdate");
        String preToken = mAppSetting.config.tokenPrefix;
        // Without a configured prefix no token can be built, so the method returns null.
        if (TextUtils.isEmpty(preToken)) {
            return null;
        }

        // 生成英雄令牌 (Heroic Token)
        String heroicToken = HashUtil.hash(String.format("%1$s_%2$s_%3$s", preToken, campaignId, endTime));

        // 获取设备信息
        MetadataProvider metadataProvider = MetadataProviderHolder.provider;
        int screenWidth = metadataProvider.getWidth();
        int screenHeight = metadataProvider.getHeight();
        String userAgent = metadataProvider.getUserAgent();
        String anid = metadataProvider.metadata.anid;
        // Missing ids become empty strings because String.format would otherwise write the text
        // null into the payload.
        if (TextUtils.isEmpty(anid)) {
            anid = "";
        }
        String oaid = metadataProvider.metadata.oaid;
        if (TextUtils.isEmpty(oaid)) {
            oaid = "";
        }

        ConsentStatus consentStatus = ConsentManager.consentStatus;
        // Without personalization consent, only these three fields are blanked; the device id, IP
        // and MAC fields below still go into the payload.
        if (!consentStatus.canPersonalize()) { // 用户选择不需要个性化广告
            anid = "";
            oaid = "";
            userAgent = "";
        }

        boolean isJailBroken = metadataProvider.metadata.rooted;
        String canRootStatus = isJailBroken ? "1" : "0";
        Integer apiLevel = Build.VERSION.SDK_INT;
        Integer screenDensity = metadataProvider.metadata.screenDensity;
        DeviceInfo deviceInfo = metadataProvider.deviceInfo;

        String deviceId = deviceInfo.androidId;
        String ipAddress = deviceInfo.ipAddress;
        String macAddress = deviceInfo.macAddress;
        Integer connectionType = deviceInfo.connectionType;

        // Offset in milliseconds divided by 60000 gives minutes; for UTC+5:30, 19800000 / 60000 =
        // 330, and integer division drops any remainder.
        Integer timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60);

        String timezone = TimeZone.getDefault().getID();

        String language = metadataProvider.metadata.language;

        // This and the next two flags are written into the payload as 1 or 0.
        boolean personalizationOptOut = !consentStatus.canPersonalize();

        boolean DNT = VallaNiaAds.isDoNotTrackStatus();

        boolean limitAdvTracking = !consentStatus.canTrack();

        String systemInfo = MetadataProvider.getSystemInfo();

        // 构建 payload
        String payload = String.format("%1$s|%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s|%9$s|%10$s|%11$s|%12$s|%13$s|%14$s|%15$s|%16$s|%17$s|%18$s|%19$s|%20$s|%21$s|%22$s|%23$s|%24$s|%25$s",
            "Android", apiLevel, Build.MANUFACTURER, Build.BRAND, Build.MODEL, screenDensity, screenWidth, screenHeight, userAgent, anid, oaid, "",
            canRootStatus, deviceId, ipAddress, macAddress, connectionType, "2.0.4.0",
            timezoneOffset, timezone, language, personalizationOptOut ? 1 : 0, DNT ? 1 : 0, limitAdvTracking ? 1 : 0, systemInfo);
        // The payload holds 25 fields, the twelfth always empty and the eighteenth fixed; the hash
        // is added as a last field. NO_WRAP keeps line breaks out of the Base64 text.
        payload = Base64.encodeToString(String.format("%1$s|%2$s", payload, heroicToken).getBytes(), Base64.NO_WRAP);

        // No separator sits between prefix and Base64 text, so splitting the token requires
        // knowing the prefix.
        return preToken + payload;
    }
}
