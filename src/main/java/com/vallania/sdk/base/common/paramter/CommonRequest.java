/*
 * Collects device, app, time, locale, network and consent data into the request body, and adds
 * fixed query parameters, for requests that always use method code 1. The single-argument
 * constructor reaches prepareCommon through the BaseRequest constructor, which adds the query and
 * calls addCommonBody once. The two-argument constructor calls addCommonBody a second time after
 * that, re-putting every key with freshly read values. Body fields come from the shared
 * MetadataHolder, consent and time singletons, and no body field is added while no metadata is
 * held.
 */
package com.vallania.sdk.base.common.paramter;

import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.metadata.ConsentInfo;
import com.vallania.sdk.base.common.metadata.DeviceInfo;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.util.DeviceCheckUtils;
import com.vallania.sdk.base.manager.ConsentState;
import com.vallania.sdk.base.manager.ConsentStateHolder;
import com.vallania.sdk.base.manager.SharedLocks;
import com.vallania.sdk.base.manager.TimeManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;

public class CommonRequest extends BaseRequest {
    public CommonRequest(String url) {
        super(1, url);
    }

    /**
     * The extra addCommonBody overwrites the values from the first call, so fields such as ts,
     * btime and free_ram reflect the later reading.
     */
    public CommonRequest(String url, int type) {
        super(1, url);
        addCommonBody();
    }

    @Override
    public void prepareCommon() {
        addQuery("v", 3);

        addQuery("plat", 1);
        addQuery("sdkv", "2.0.2.0");

        addCommonBody();
    }

    public void addCommonBody(){
        DeviceMetadata deviceMetadata = MetadataHolder.instance;
        if (deviceMetadata == null) {
            return;
        }
        // Some values are wrapped with String.valueOf, so os, dpi, cpu_speed, appc, tsdk and msdk
        // appear as JSON strings, for example "1" rather than 1.
        addBody("os", String.valueOf(1));
        addBody("osv", deviceMetadata.deviceInfo.platformVersion);
        addBody("make", deviceMetadata.deviceInfo.manufacturer);
        addBody("brand", deviceMetadata.deviceInfo.brand);
        addBody("model", deviceMetadata.deviceInfo.deviceModel);
        addBody("build", deviceMetadata.deviceInfo.deviceBuild);


        addBody("dtype", Integer.valueOf(deviceMetadata.deviceInfo.deviceType));
        addBody("width", Integer.valueOf(deviceMetadata.deviceInfo.context.getResources().getDisplayMetrics().widthPixels));
        addBody("height", Integer.valueOf(deviceMetadata.deviceInfo.context.getResources().getDisplayMetrics().heightPixels));
        addBody("dpi", String.valueOf(deviceMetadata.deviceInfo.context.getResources().getDisplayMetrics().density));


        // Wall-clock time minus the time since boot gives the boot moment in milliseconds; with a
        // clock of 1,000,000 and 400,000 elapsed, btime is 600,000.
        addBody("btime", Long.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime()));
        addBody("cpu_number", Integer.valueOf(deviceMetadata.deviceInfo.availableProcessors));
        addBody("cpu_speed", String.valueOf(0));
        addBody("ram", Long.valueOf(deviceMetadata.deviceInfo.getTotalMemory()));
        addBody("free_ram", Long.valueOf(deviceMetadata.deviceInfo.getAvailableMemory()));
        addBody("rom", Long.valueOf(DeviceInfo.getTotalDataSpace()));
        addBody("fm", Long.valueOf(DeviceInfo.getFreeDataSpace()));


        addBody("battery", Integer.valueOf(deviceMetadata.getBatteryLevel()));
        addBody("btch", Integer.valueOf(deviceMetadata.isCharging()?1:0));
        addBody("lowp", Integer.valueOf(deviceMetadata.deviceInfo.isPowerSaveMode()?1:0));
        addBody("lang", DeviceInfo.getDeviceLanguage());
        addBody("jb", Integer.valueOf(deviceMetadata.deviceInfo.jailBreak?1:0));
        // The zone offset is taken at the current instant, so daylight saving is included; a
        // +05:30 zone gives 19,800,000 ms, which divides to 330.
        addBody("tz", TimeZone.getDefault().getID());
        // offset from UTC in minutes
        addBody("zo", Integer.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000));

        // The SIM country reads the metadata's own context, while the carrier below reads
        // deviceInfo.context; each is checked for null separately and falls back to an empty
        // string.
        Context context = deviceMetadata.context;
        String simCountry;
        if (context == null) {
            simCountry = "";
        } else {
            simCountry = ((TelephonyManager) context.getSystemService("phone")).getSimCountryIso();
        }
        addBody("sim_country", simCountry);
        addBody("sys_country", Locale.getDefault().getCountry());

        Context deviceContext = deviceMetadata.deviceInfo.context;
        String carrier;
        if (deviceContext == null) {
            carrier = "";
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) deviceContext.getSystemService("phone");
            carrier = new StringBuilder().append(telephonyManager.getNetworkOperator())
                    .append(telephonyManager.getNetworkOperatorName()).toString();
        }
        addBody("carrier", carrier);
        addBody("contype", Integer.valueOf(deviceMetadata.getNetworkType()));

        addBody("bundle", deviceMetadata.appInfo.bundleId);
        addBody("appv", deviceMetadata.appInfo.versionName);
        addBody("appc", String.valueOf(deviceMetadata.appInfo.versionCode));
        addBody("apps", Long.valueOf(deviceMetadata.appInfo.sessionCount));

        addBody("unity", Integer.valueOf(0));
        addBody("tsdk", String.valueOf(deviceMetadata.appInfo.tsdkVersion));
        addBody("msdk", String.valueOf(deviceMetadata.appInfo.msdkVersion));
        addBody("fit", Long.valueOf(deviceMetadata.appInfo.firstInstallTime));
        // Integer division by 1000 drops the remainder, so 1999 becomes 1.
        addBody("flt", Long.valueOf(deviceMetadata.appInfo.fltLimit / 1000L));

        ReentrantReadWriteLock lock = SharedLocks.lock;
        // Server time from TimeManager is used here, rather than the device clock used for btime.
        addBody("ts", Long.valueOf(TimeManager.instance.getServerTime()));

        addBody("session", deviceMetadata.sessionId);

        addBody("iabtcf", DeviceMetadata.getTcfPrivacyJson());

        addBody("ua", deviceMetadata.deviceInfo.userAgent);

        ConsentState consentState = ConsentStateHolder.state;
        // The user id, advertising id and app set id are added only when consent allows; the same
        // check sets privacy to 1, and to 0 otherwise.
        if (consentState.isAllowed()) {
            addBody("uid", deviceMetadata.getUuid());
            addBody("did", deviceMetadata.deviceInfo.googleAid);
            addBody("appsid", deviceMetadata.deviceInfo.appSetId);
        }

        addBody("privacy", Integer.valueOf(consentState.isAllowed() ? 1 : 0));
        // dnt is 1 when isDoNotTrackStatus() is true and 0 otherwise.
        addBody("dnt", Integer.valueOf(VallaNiaAds.isDoNotTrackStatus() ? 1 : 0));
        ConsentInfo consentInfo = consentState.consentInfo;
        String consentString = (consentInfo == null) ? "" : consentInfo.consentString;
        // With no stored consent string, gdpr follows isGDPRConsent; with one, it follows
        // consentInfo.gdprEnabled, so a stored gdprEnabled true sends 1 even when the global
        // setting is false.
        int gdprConsent = VallaNiaAds.isGDPRConsent() ? 1 : 0;
        int infoConsent = 1;
        ConsentInfo currentConsentInfo = consentState.consentInfo;
        if (currentConsentInfo != null) {
            infoConsent = currentConsentInfo.gdprEnabled ? 1 : 0;
        }
        // a stored consent string takes precedence over the global setting
        if (!TextUtils.isEmpty(consentString)) {
            gdprConsent = infoConsent;
        }
        addBody("gdpr", Integer.valueOf(gdprConsent));


        String mpStatusStr="";
        try {
            boolean isCharging = deviceMetadata.isCharging();
            boolean checkFirst = DeviceCheckUtils.checkFirst(ContextHolder.get().getContext());
            boolean checkSecond = DeviceCheckUtils.checkSecond(ContextHolder.get().getContext());
            boolean isFlag = deviceMetadata.appInfo.flag;
            boolean isUsbDebug;
            // The debugger check has its own try, so a failure there counts as not debugging
            // without discarding the other checks.
            try {
               isUsbDebug = Debug.isDebuggerConnected();
            }catch (Exception e){
               isUsbDebug = false;
            }
            // Codes are appended in a fixed order: 1 charging, 2 checkSecond, 3 checkFirst, 4 the
            // app flag, 5 debugger attached. Charging with a debugger gives [1,5], and no match
            // gives [0].
            JSONArray jsonArray = new JSONArray();
            if (isCharging) {
                jsonArray.put(1);
            }
            if (checkSecond) {
                jsonArray.put(2);
            }
            if (checkFirst) {
                jsonArray.put(3);
            }
            if (isFlag) {
                jsonArray.put(4);
            }
            if (isUsbDebug) {
                jsonArray.put(5);
            }
            if (jsonArray.length() <= 0) {
                jsonArray.put(0);
            }
            mpStatusStr=jsonArray.toString();
        }catch (Exception e){}

        // If anything in the block above throws before the array is rendered, mpstatus keeps its
        // initial value and no partial list is sent.
        addBody("mpstatus", mpStatusStr);

    }
}
