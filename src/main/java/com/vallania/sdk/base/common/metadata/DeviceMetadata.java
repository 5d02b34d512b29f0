/*
 * Gathers device, app, network and consent data behind one object built from the application
 * context that AppContextHolder holds. The constructor creates one DeviceMetaData and one
 * AppMetaData, points every alias field at them, starts network listening, and settles both the
 * persisted device id and a per-instance id. The display getters read the display metrics of
 * deviceInfo's context. The snapshot getters take a new DeviceMetaData.getDynamicSnapshot() on
 * each call. getConnectionType maps the code stored in NetworkMetadata to the reported value, and
 * the two string builders turn state into JSON text, returning an empty string on failure.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Pair;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefProperty;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.base.common.util.SystemUtils;
import com.vallania.sdk.base.manager.AdManagerHolder;
import com.vallania.sdk.base.manager.GdprConsentChecker;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 统一提供设备、应用、网络及 Consent 元数据的访问入口。
 */
public final class DeviceMetadata{

    /**
     * This is the same DeviceMetaData instance as deviceMetaData, metadata and helper, so a change
     * made through any of these aliases is seen by all of them.
     */
    public final DeviceMetaData deviceInfo;
    /**
     * Shared with appInfo, appMetadata and appMetaData; its debuggable flag decides code 4 in
     * getMpStatus.
     */
    public final AppMetaData sessionState;
    public final NetworkMetadata connectionState;
    /**
     * A fresh random UUID for each DeviceMetadata object, so unlike getDeviceId() it is not kept
     * across process restarts.
     */
    public final String instanceId;
    /**
     * The constructor fills this through getDeviceId(); while it is null or empty, the next
     * getDeviceId() reloads it from preferences.
     */
    public String cachedDeviceId;

    public final Context context;

    // The names other callers give the same parts.
    public final DeviceMetaData deviceMetaData;
    public final DeviceMetaData metadata;
    /** Applies the WebView's user agent to the device data (webViewMode 1). */
    public final DeviceMetaData helper;
    public final AppMetaData appInfo;
    public final AppMetaData appMetadata;
    public final AppMetaData appMetaData;

    /**
     * Pixel width from the display metrics of deviceInfo's context; any exception, such as one
     * from a null context, yields 0, so callers must treat 0 as unknown.
     */
    public final int getScreenWidth() {
        DeviceMetaData info = this.deviceInfo;
        try {
            return info.appContext.getResources().getDisplayMetrics().widthPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    public final int getScreenHeight() {
        DeviceMetaData info = this.deviceInfo;
        try {
            return info.appContext.getResources().getDisplayMetrics().heightPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Density factor from the same display metrics, or 0.0 when they cannot be read.
     */
    public final float getScreenDensity() {
        DeviceMetaData info = this.deviceInfo;
        try {
            return info.appContext.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return 0.0F;
        }
    }

    /**
     * Returns the batteryLevel of a new snapshot; the Pair only wraps the value and unwraps it
     * again.
     */
    public final int getGdprStatus() {
        DeviceSnapshot snapshot = deviceInfo.getDynamicSnapshot();
        return new Pair<>(snapshot.batteryLevel, snapshot.charging).first;
    }

    /**
     * Returns the snapshot's charging flag, the same value isCharging() gives; getMpStatus uses it
     * to decide code 1.
     */
    public final boolean isGdprApplies() {
        DeviceSnapshot snapshot = deviceInfo.getDynamicSnapshot();
        return new Pair<>(snapshot.batteryLevel, snapshot.charging).second;
    }

    // 获取网络连接类型Connection Type
    public final int getConnectionType() {
        int type;

        NetworkMetadata metadata = connectionState;
        Context targetContext = context;
        // Stored codes 0 and 1 count as unresolved and are checked again on every call; any other
        // stored code is used as it is.
        int connectTypeInternal = metadata.connectType;
        if (connectTypeInternal == 0 || connectTypeInternal == 1) {
            // Without a context, 2 is stored, so later calls skip the check and report 0.
            if (targetContext == null){
                type = 2;
                metadata.connectType = type;
            } else {
                PackageManager pm = targetContext.getPackageManager();

                int result = pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", targetContext.getPackageName());
                if (result == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // With ACCESS_NETWORK_STATE granted, ConnectTypeUpdater is handed the
                        // NetworkMetadata and the context on a light pool thread. This call still
                        // answers with 2 (reported as 0) without storing it, and a failure to
                        // schedule the update is swallowed.
                        ThreadPoolManager.executeLight(new ConnectTypeUpdater(metadata, targetContext),
                                "ZMNetworkMetadata-updateConnectType"
                        );
                    } catch (Exception e) {
                        // 忽略
                    }
                    type = 2;
                } else {
                    // Without the permission, 1 is stored and reported as -1; because 1 counts as
                    // unresolved, the permission is checked again on the next call.
                    type = 1;
                    metadata.connectType = type;
                }
            }
        } else {
            type = connectTypeInternal;
        }

        int connectType;
        // Stored code 1 maps to -1 and codes 2 to 10 map to n-2, so a stored 5 returns 3. A stored
        // value outside 1 to 10 reaches the default and throws NullPointerException to the caller.
        switch (type) {
            case 1:
                connectType = -1;
                break;
            case 2:
                connectType = 0;
                break;
            case 3:
                connectType = 1;
                break;
            case 4:
                connectType = 2;
                break;
            case 5:
                connectType = 3;
                break;
            case 6:
                connectType = 4;
                break;
            case 7:
                connectType = 5;
                break;
            case 8:
                connectType = 6;
                break;
            case 9:
                connectType = 7;
                break;
            case 10:
                connectType = 8;
                break;
            default:
                throw new NullPointerException();
        }

        return connectType;
    }

    public final String getDeviceId() {
        // 优先使用缓存，其次读取持久化的 uid，都没有时生成新的 UUID 并保存
        if (TextUtils.isEmpty(cachedDeviceId)) {
            PrefProperty<String> uidProperty = PrefKeys.uid;
            String deviceId = uidProperty.getValue();

            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                // Writing the new id to the uid preference lets later processes read the same id
                // instead of generating another one.
                PrefStore.setValue(uidProperty, deviceId);
            }
            cachedDeviceId = deviceId;
        }
        return cachedDeviceId;
    }

    // 生成 MP 状态
    public final String getMpStatus() {
        // Stays empty if anything below throws, so the caller gets "" rather than an array.
        String result = "";
        try {
            // isGdprApplies() reads the snapshot's charging flag, and that flag decides code 1.
            boolean appliedGdpr = isGdprApplies();

            DeviceSnapshot snapshot = deviceInfo.getDynamicSnapshot();
            // Code 3 combines the snapshot's VPN and proxy flags and is separate from code 2,
            // which asks SystemUtils directly.
            boolean riskDetected = snapshot.vpnActive || snapshot.proxyActive;

            boolean vpnActive = SystemUtils.isVpnActive(AppContextHolder.getInstance().getContext());
            boolean debuggable = sessionState.debuggable;

            boolean debuggerConnected;
            try {
                debuggerConnected = Debug.isDebuggerConnected();
            } catch (Exception e) {
                debuggerConnected = false;
            }

            // Codes are added in fixed order from 1 to 5, so VPN on plus an attached debugger
            // gives "[2,5]", and no flag at all gives "[0]".
            JSONArray array = new JSONArray();
            if (appliedGdpr) {
                array.put(1);
            }
            // VPN状态
            if (vpnActive) {
                array.put(2);
            }
            if (riskDetected) {
                array.put(3);
            }
            if (debuggable) {
                array.put(4);
            }
            // 调试器连接状态
            if (debuggerConnected) {
                array.put(5);
            }

            if (array.length() <= 0) {//0，代表默认值
                array.put(0);
            }

            result = array.toString();
        } catch(Throwable e)      {

            // Throwable is caught, so Errors are logged as well and the method then returns "".
            String errorMsg = "getMpStatus, error : " + e;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, errorMsg);
        }
        return result;
    }

    /**
     * Static method that reads consent from the shared AdManagerHolder.INSTANCE, not from this
     * object's state.
     */
    public static String buildConsentJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            GdprConsentChecker consentChecker = AdManagerHolder.INSTANCE;
            // When consentInfo is null, every value falls back to 0, "" or true, every key below
            // is then skipped, and the result is "{}".
            int gdpr = consentChecker.consentInfo == null ? 0 : consentChecker.consentInfo.gdprApplies;
            int cmpSdkID = consentChecker.consentInfo == null ? 0 : consentChecker.consentInfo.cmpSdkId;
            int cmpSdkVersion = consentChecker.consentInfo == null ? 0 : consentChecker.consentInfo.cmpSdkVersion;
            int policyVersion = consentChecker.consentInfo == null ? 0 : consentChecker.consentInfo.policyVersion;
            String tcString = consentChecker.consentInfo == null ? "" : consentChecker.consentInfo.tcString == null ? "" : consentChecker.consentInfo.tcString;
            String purposeConsents = consentChecker.consentInfo == null ? "" : consentChecker.consentInfo.purposeConsents;
            String purposeLegitimateInterests = consentChecker.consentInfo == null ? "" : consentChecker.consentInfo.purposeLegitimateInterests;
            String vendorConsents = consentChecker.consentInfo == null ? "" : consentChecker.consentInfo.vendorConsents == null ? "" : consentChecker.consentInfo.vendorConsents;
            String vendorLegitimateInterests = consentChecker.consentInfo == null ? "" : consentChecker.consentInfo.vendorLegitimateInterests == null ? "" : consentChecker.consentInfo.vendorLegitimateInterests;

            // The vendor flags come from TcfManager.isVendorConsented applied to the raw vendor
            // strings.
            boolean vendorConsentsBl = consentChecker.consentInfo == null ? true : TcfManager.isVendorConsented(consentChecker.consentInfo.vendorConsents);
            boolean vendorLegitimateInterestsBl = consentChecker.consentInfo == null ? true : TcfManager.isVendorConsented(consentChecker.consentInfo.vendorLegitimateInterests);


            // Zero numbers and null or empty strings are left out, so a missing key means unset;
            // for example, gdprApplies 1 with cmpSdkId 0 writes only gdprApplies.
            if (gdpr != 0) {
                jsonObj.put("gdprApplies", gdpr);
            }

            if (cmpSdkID != 0) {
                jsonObj.put("cmpSdkID", cmpSdkID);
            }

            if (cmpSdkVersion != 0) {
                jsonObj.put("cmpSdkVersion", cmpSdkVersion);
            }

            if (policyVersion != 0) {
                jsonObj.put("policyVersion", policyVersion);
            }

            if (!TextUtils.isEmpty(tcString)) {
                jsonObj.put("tcString", tcString);
            }

            if (!TextUtils.isEmpty(purposeConsents)) {
                jsonObj.put("purposeConsents", purposeConsents);
            }

            if (!TextUtils.isEmpty(purposeLegitimateInterests)) {
                jsonObj.put("purposeLegitimateInterests", purposeLegitimateInterests);
            }

            if (!TextUtils.isEmpty(vendorConsents)) {
                // The raw vendor string only decides whether the key is written; the value written
                // is "1" or "0" from the TcfManager check, never the string itself.
                jsonObj.put("vendorConsents", vendorConsentsBl ? "1" : "0");
            }

            if (!TextUtils.isEmpty(vendorLegitimateInterests)) {
                jsonObj.put("vendorLegitimateInterests", vendorLegitimateInterestsBl ? "1" : "0");
            }

            return jsonObj.toString();
        } catch (Exception e){
            // Any exception yields "" instead of partial JSON.
            return "";
        }
    }

    /**
     * Order matters here: the context is read first because every part below is built from it, and
     * the alias fields are assigned only after deviceInfo and sessionState exist.
     */
    public DeviceMetadata() {
        Context ctx = AppContextHolder.getInstance().getContext();
        this.context = ctx;
        this.deviceInfo = new DeviceMetaData(this.context);//设备数据
        this.sessionState = new AppMetaData(this.context);//会话状态
        this.deviceMetaData = this.metadata = this.helper = this.deviceInfo;
        this.appInfo = this.appMetadata = this.appMetaData = this.sessionState;
        NetworkMetadata networkMetadata = new NetworkMetadata();
        this.connectionState = networkMetadata;
        this.connectionState.registerListeners(this.context);
        // Loads or creates the persisted id now, so cachedDeviceId is already set before any
        // caller asks for it.
        this.getDeviceId();//初始化设备 ID

        String umId = UUID.randomUUID().toString();
        this.instanceId = umId;
    }

    /** The reported connection type, where 2 is Wi-Fi. */
    public final int getNetworkType() {
        return getConnectionType();
    }

    /**
     * Takes a new snapshot on each call and returns the same flag as isGdprApplies().
     */
    public final boolean isCharging() {
        return deviceInfo.getDynamicSnapshot().charging;
    }
}
