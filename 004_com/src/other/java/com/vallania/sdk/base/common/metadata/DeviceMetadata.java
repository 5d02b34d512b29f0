/*
 * Gathers device, app, network and consent details, backed by a DeviceProfile, an AppMetaData and
 * a NetworkMonitor that the constructor builds from the application context. Getters read from
 * these helpers on demand and turn failures into neutral values such as 0, an empty string or an
 * empty JSON result. Connection type is shared with NetworkTypeTask through
 * NetworkMonitor.connectType: getConnectType schedules that task, and later calls see what it
 * wrote. The device id persists across instances through preferences, while the session id is new
 * for every instance.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceStore;
import com.vallania.sdk.base.common.util.DeviceUtils;
import com.vallania.sdk.base.common.util.UtilConstants;
import com.vallania.sdk.base.manager.ConsentHolder;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceMetadata {
    public final Context context;

    public final DeviceProfile deviceMetaData;
    public final AppMetaData appMetaData;
    public final NetworkMonitor networkMetaData;

    /**
     * Filled lazily by getDeviceId; the constructor calls it, so it is normally set once
     * construction finishes.
     */
    public String deviceId;
    /**
     * A random UUID drawn once per instance, so two DeviceMetadata objects report different
     * sessions but the same device id.
     */
    public final String sessionId;

    public DeviceMetadata() {
        context = AppContextHolder.getInstance().getContext();
        deviceMetaData = new DeviceProfile(context);
        appMetaData = new AppMetaData(context);
        networkMetaData = new NetworkMonitor();
        networkMetaData.register(context);
        getDeviceId();
        // triggers UtilConstants class initialization
        int initState = UtilConstants.initMarker;
        sessionId = UUID.randomUUID().toString();
    }

    public final int getScreenWidth() {
        try {
            // Any failure, such as a null profile context, yields 0 instead of throwing;
            // getScreenHeight follows the same rule.
            return deviceMetaData.context.getResources().getDisplayMetrics().widthPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    public final int getScreenHeight() {
        try {
            return deviceMetaData.context.getResources().getDisplayMetrics().heightPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    public final int getBatteryLevel() {
        // Unboxes the first element of the pair from DeviceProfile.getBatteryInfo; isCharging
        // reads the second element of that kind of pair.
        return (Integer) DeviceProfile.getBatteryInfo(context).first;
    }

    public final boolean isCharging() {
        return (Boolean) DeviceProfile.getBatteryInfo(context).second;
    }

    public final String getNetworkOperator() {
        Context profileContext = deviceMetaData.context;
        if (profileContext == null) {
            return "";
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) profileContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The numeric operator code and the operator name are joined with no separator, e.g.
            // code 23410 and name Carrier give 23410Carrier; any failure, such as a missing
            // telephony service, gives an empty string.
            return telephonyManager.getNetworkOperator() + telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            return "";
        }
    }

    public final int getConnectType() {
        // Only states 0 and 1 are re-examined on each call; any other stored state is reported as
        // is.
        int state = networkMetaData.connectType;
        if (state == 0 || state == 1) {
            // Without a context the network can't be probed, so state 2 is stored and later calls
            // skip this block.
            if (context == null) {
                state = 2;
                networkMetaData.connectType = 2;
            } else if (context.getPackageManager()
                    .checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) == 0) {
                try {
                    // The task runs asynchronously and writes connectType later, so this call
                    // reports state 2 (returned as 0) and a later call sees the probed value.
                    ExecutorManager.executeLight(new NetworkTypeTask(networkMetaData, context), "ZMNetworkMetadata-updateConnectType");
                } catch (Exception ignored) {
                }
                state = 2;
            } else {
                // A missing permission is stored as state 1, which reports -1 and is rechecked on
                // the next call, so a later grant is picked up.
                state = 1;
                networkMetaData.connectType = 1;
            }
        }

        // maps the internal connection state to the reported connection type
        switch (state) {
            // States 2 to 10 report the state minus 2, e.g. Wi-Fi state 4 from NetworkTypeTask
            // reports 2; state 1 reports -1; any other value reaches throw null, which raises a
            // NullPointerException.
            case 1:
                return -1;
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 5;
            case 8:
                return 6;
            case 9:
                return 7;
            case 10:
                return 8;
            default:
                throw null;
        }
    }

    public final String getDeviceId() {
        // The cached field wins. Otherwise the uid preference is read, and only when that is also
        // empty is a new random UUID created and saved, so the id survives restarts.
        if(TextUtils.isEmpty(deviceId)) {
            String id = (String) PreferenceKeys.uid.getValue();
            if(TextUtils.isEmpty(id)) {
                // triggers UtilConstants class initialization
                int initState = UtilConstants.initMarker;
                id = UUID.randomUUID().toString();
                PreferenceStore.save(PreferenceKeys.uid, id);
            }
            deviceId = id;
        }

        return deviceId;
    }

    public final String getDeviceFlags() {
        // Stays the empty string when any of the first four probes throws, rather than returning a
        // partial list.
        String flags = "";
        boolean isCharging;
        boolean isUsbConnect;
        boolean isHdmiConnect;
        boolean isDebugger;
        try {
            isCharging = isCharging();
            isUsbConnect = DeviceUtils.isUsbConnected(AppContextHolder.getInstance().getContext());
            isHdmiConnect = DeviceUtils.isHdmiConnected(AppContextHolder.getInstance().getContext());
            isDebugger = appMetaData.debuggable;
        } catch (Exception e) {
            return flags;
        }
        boolean isDebuggerConnect;
        try {
            // A failure here counts as no debugger, so the other flags are still reported.
            isDebuggerConnect = Debug.isDebuggerConnected();
        } catch (Exception e) {
            isDebuggerConnect = false;
        }
        try {
            JSONArray flagsArray = new JSONArray();
            // The codes are fixed and appended in this order: 1 charging, 2 HDMI, 3 USB, 4
            // debuggable app, 5 debugger attached; e.g. charging plus debuggable gives [1,4].
            if(isCharging) flagsArray.put(1);
            if(isHdmiConnect) flagsArray.put(2);
            if(isUsbConnect) flagsArray.put(3);
            if(isDebugger) flagsArray.put(4);
            if(isDebuggerConnect) flagsArray.put(5);
            // When no flag is set the result is [0], which differs from the empty string returned
            // on failure.
            if(flagsArray.length() <= 0) {
                flagsArray.put(0);
            }
            flags = flagsArray.toString();
        } catch (Exception e) {
        }
        return flags;
    }

    /**
     * Static, so it reads the shared ConsentHolder state rather than anything held by an instance.
     */
    public static String getGdprConsentJson() {
        JSONObject consentJson = new JSONObject();
        try {
            TcfManager consent = ConsentHolder.instance.consent;
            // A null consent object leaves every value at its default, so nothing is put and the
            // result is {}.
            int gdprApplies = consent == null ? 0 : consent.gdprApplies;
            int cmpSdkId = consent == null ? 0 : consent.cmpSdkId;
            int cmpSdkVersion = consent == null ? 0 : consent.cmpSdkVersion;
            int policyVersion = consent == null ? 0 : consent.policyVersion;
            String tcString = consent == null ? "" : consent.tcString;
            String purposeConsents = consent == null ? "" : consent.purposeConsents;
            String purposeLegitimateInterests = consent == null ? "" : consent.purposeLegitimateInterests;
            // Zero ints and empty strings are omitted rather than written, e.g. gdprApplies 1 and
            // tcString X with all else unset gives {"gdprApplies":1,"tcString":"X"}.
            if(gdprApplies != 0) {
                consentJson.put("gdprApplies", gdprApplies);
            }
            if(cmpSdkId != 0) {
                // The key is spelled cmpSdkID, unlike the field's casing, so keep the exact text
                // when editing.
                consentJson.put("cmpSdkID", cmpSdkId);
            }
            if(cmpSdkVersion != 0) {
                consentJson.put("cmpSdkVersion", cmpSdkVersion);
            }
            if(policyVersion != 0) {
                consentJson.put("policyVersion", policyVersion);
            }
            if(!TextUtils.isEmpty(tcString)) {
                consentJson.put("tcString", tcString);
            }
            if(!TextUtils.isEmpty(purposeConsents)) {
                consentJson.put("purposeConsents", purposeConsents);
            }
            if(!TextUtils.isEmpty(purposeLegitimateInterests)) {
                consentJson.put("purposeLegitimateInterests", purposeLegitimateInterests);
            }
            return consentJson.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
