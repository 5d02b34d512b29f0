/*
 * Builds an ad request whose body describes the device, the app and the user's privacy consent.
 * prepareCommon adds version and platform query parameters and then calls addCommonBody.
 * addCommonBody reads the shared device metadata, app settings and consent checker, writing one
 * body field per value. Missing metadata leaves the body empty, and a throwable part-way through
 * stops filling but keeps the fields already added. Subclasses override addCommonBody to send a
 * different field set.
 */
package com.vallania.sdk.base.common.paramter;

import android.os.SystemClock;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.DeviceMetaData;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.metadata.TcfManager;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.manager.AdManagerHolder;
import com.vallania.sdk.base.manager.GdprConsentChecker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

public class BaseAdParameter extends RequestBuilder{

    /**
     * Fills the common body during construction, before any caller can add fields of its own.
     */
    public BaseAdParameter(String url, int addCommonParams) {
        super(1, url);
        addCommonBody();
    }

    /**
     * Leaves the body empty. Fields arrive only once prepareCommon or addCommonBody is called.
     */
    public BaseAdParameter(String url) {
        super(1, url);
    }

    @Override
    public void prepareCommon() {
        try {
            addQuery("v", 3);
            addQuery("plat", 1);

            addQuery("sdkv", "2.0.7.0");
            addCommonBody();

        } catch (Exception e) {
            // Only the addQuery calls can end up here, because addCommonBody catches its own
            // throwables.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, VideoLogFormatter.format("prepareCommon, Exception : ", e));
        }
    }

    /**
     * Fills the body with device, app and consent fields; DravivanBidParameter overrides it with
     * its own variant.
     */
    public void addCommonBody() {
        try {
            // Device metadata is shared static state. While it is unset, this method adds no
            // fields at all.
            DeviceMetadata deviceMetadata = MetadataHolder.deviceMetadata;
            if (deviceMetadata == null) return;

            addBody("os", String.valueOf(1));
            addBody("osv", deviceMetadata.deviceInfo.osVersion);
            addBody("make", deviceMetadata.deviceInfo.manufacturer);
            addBody("brand", deviceMetadata.deviceInfo.brand);
            addBody("model", deviceMetadata.deviceInfo.model);
            addBody("build", deviceMetadata.deviceInfo.display);
            addBody("hwv", deviceMetadata.deviceInfo.hardware);
            addBody("js", 1);
            addBody("dtype", deviceMetadata.deviceInfo.deviceClass);
            addBody("width", deviceMetadata.getScreenWidth());
            addBody("height", deviceMetadata.getScreenHeight());
            addBody("dpi", String.valueOf(deviceMetadata.getScreenDensity()));

            addBody("ppi", deviceMetadata.deviceInfo.getDensityDpi());
            addBody("screenbright", deviceMetadata.deviceInfo.getDynamicSnapshot().screenBrightness);
            float fontScale;
            // Font scale and scaled density are read in their own try blocks. A failure there
            // sends 0.0 instead of aborting the remaining fields.
            try {
                fontScale = deviceMetadata.deviceInfo.context.getResources().getConfiguration().fontScale;
            } catch (Exception e) {
                fontScale = 0.0F;
            }
            addBody("fontscale", fontScale);
            float scaledDensity;
            try {
                scaledDensity = deviceMetadata.deviceInfo.context.getResources().getDisplayMetrics().scaledDensity;
            } catch (Exception e) {
                scaledDensity = 0.0F;
            }
            addBody("fontsize", scaledDensity);
            addBody("outputvolume", deviceMetadata.deviceInfo.getDynamicSnapshot().volumeRatio);
            // A null settings manager throws here and ends the body at this point. A null config
            // only falls back to privacy_iab_plan 2 and, further down, is_gdpr_area -1.
            AppSettingManager settingManager = SettingsHolder.appSettingManager;
            addBody("privacy_iab_plan", settingManager.config == null ? 2 : settingManager.config.privacyIabPlan);
            // Wall-clock milliseconds minus milliseconds since boot gives the boot moment. For
            // example, a clock of 1,000,000 with 300,000 since boot sends 700,000.
            addBody("btime", System.currentTimeMillis() - SystemClock.elapsedRealtime());
            addBody("cpu_number", deviceMetadata.deviceInfo.cpuCount);
            addBody("cpu_speed", String.valueOf(0));
            addBody("rom", deviceMetadata.deviceInfo.getMemoryInfo().first);
            addBody("fm", deviceMetadata.deviceInfo.getMemoryInfo().second);
            addBody("ram", deviceMetadata.deviceInfo.getDynamicSnapshot().totalMemory);
            addBody("free_ram", deviceMetadata.deviceInfo.getDynamicSnapshot().availableMemory);
            addBody("battery", deviceMetadata.getGdprStatus());
            addBody("btch", deviceMetadata.isGdprApplies() ? 1 : 0);
            addBody("lowp", deviceMetadata.deviceInfo.getDynamicSnapshot().powerSaveMode ? 1 : 0);
            addBody("lang", DeviceMetaData.getLanguage());
            addBody("boxingallowed", 1);
            List<Integer> companionTypes = Arrays.asList(1, 2, 3);
            // The value passed is a JSON array [1,2,3], not a string.
            JSONArray companionArray = new JSONArray(companionTypes);
            addBody("companiontype", companionArray);
            addBody("jb", deviceMetadata.deviceInfo.proxyEnabled ? 1 : 0);
            addBody("tz", TimeZone.getDefault().getID());

            // Offset from UTC in minutes
            addBody("zo", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
            String sysCountry;
            try {
                // A failure while reading the locale sends an empty country instead of stopping
                // the body.
                sysCountry = Locale.getDefault().getCountry();
            } catch (Exception e) {
                sysCountry = "";
            }
            addBody("sys_country", sysCountry);

            addBody("carrier", deviceMetadata.deviceInfo.getDynamicSnapshot().networkOperatorName);

            addBody("contype", deviceMetadata.getConnectionType());
            String mccmnc = deviceMetadata.deviceInfo.getDynamicSnapshot().simOperatorCode;
            // The SIM code, current network code and network type are left out entirely when null
            // or empty, rather than sent blank.
            if (mccmnc != null && !mccmnc.isEmpty()) {
                addBody("mccmnc", mccmnc);
            }
            String currentMccmnc = deviceMetadata.deviceInfo.getDynamicSnapshot().networkOperatorCode;
            if (currentMccmnc != null && !currentMccmnc.isEmpty()) {
                addBody("current_mccmnc", currentMccmnc);
            }
            String vpnProtocol = deviceMetadata.deviceInfo.getDynamicSnapshot().networkType;
            if (vpnProtocol != null && !vpnProtocol.isEmpty()) {
                addBody("vpnprotocol", vpnProtocol);
            }

            addBody("bundle", deviceMetadata.sessionState.packageName);
            addBody("appv", deviceMetadata.sessionState.versionName);
            addBody("appc", String.valueOf(deviceMetadata.sessionState.versionCode));
            addBody("apps", deviceMetadata.sessionState.apkSize);
            addBody("unity", 0);
            addBody("tsdk", String.valueOf(deviceMetadata.sessionState.targetSdkVersion));
            addBody("msdk", String.valueOf(deviceMetadata.sessionState.minSdkVersion));
            addBody("fit", deviceMetadata.sessionState.firstInstallTime);
            addBody("flt", deviceMetadata.sessionState.firstLaunchTime / 1000);
            addBody("ts", System.currentTimeMillis());
            addBody("session", deviceMetadata.instanceId);

            addBody("iabtcf", DeviceMetadata.buildConsentJson());
            addBody("ua", deviceMetadata.deviceInfo.userAgent);
            addBody("lmt", deviceMetadata.deviceInfo.limitAdTracking ? 1 : 0);

            GdprConsentChecker gdprChecker = AdManagerHolder.gdprChecker;
            int gdprValue = 0;
            // Device identifiers are sent only when the consent checker allows private info, and
            // privacy then reports 1. Otherwise privacy is 0 and uid, did and appsid are absent.
            if (gdprChecker.shouldSendPrivateInfo()) {
                gdprValue = 1;
                addBody("uid", deviceMetadata.getDeviceId());
                addBody("did", deviceMetadata.cachedDeviceId);
                addBody("appsid", deviceMetadata.deviceInfo.cachedAdvertisingId);
            }
            addBody("privacy", gdprValue);
            addBody("gdpr", gdprChecker.getGdprConsentLevel());
            addBody("is_gdpr_area", settingManager.config == null ? -1 : settingManager.config.isGdprArea);
            addBody("gdpr_consent", GdprConsentChecker.getGdprConsentState());
            addBody("ccpa", GdprConsentChecker.getStoredBooleanConsent());

            TcfManager tcfManager = gdprChecker.consentInfo;
            // The consent manager is re-read before each string. A null manager or null field
            // sends an empty string, so us_privacy, gpp and gpp_sid appear even without consent
            // data.
            addBody("us_privacy", tcfManager == null || tcfManager.uspPrivacy == null ? "" : tcfManager.uspPrivacy);
            addBody("coppa", GdprConsentChecker.getStoredIntConsent());

            // GPP TCF 数据
            tcfManager = gdprChecker.consentInfo;
            addBody("gpp", tcfManager == null || tcfManager.gppString == null ? "" : tcfManager.gppString);
            tcfManager = gdprChecker.consentInfo;
            addBody("gpp_sid", tcfManager == null || tcfManager.gppSid == null ? "" : tcfManager.gppSid);

            addBody("mpstatus", deviceMetadata.getMpStatus());


        } catch (Throwable e) {
            // Catching Throwable also covers errors, not just exceptions. Fields added before the
            // failure stay in the body.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, LogFormatter.format("addCommonBody, Exception : ", e));
        }
    }

}
