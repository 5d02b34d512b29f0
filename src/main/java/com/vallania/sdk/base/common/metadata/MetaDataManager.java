/*
 * Gathers device, app, network, consent and identity details from the application context taken at
 * construction. The constructor builds the three metadata holders, registers network listeners,
 * loads or creates the persistent device id and makes a fresh session id, so each manager instance
 * has its own session. Getters read those holders or query the system on each call, and most
 * swallow failures and return 0, an empty string or a default instead of throwing.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.prefs.PrefEditor;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.util.DeviceUtils;
import com.vallania.sdk.base.common.util.SdkUtils;
import com.vallania.sdk.base.manager.AdManagerHolder;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetaDataManager {
    public final Context context;

    public final NetworkMetadata networkMetaData;
    public final DeviceMetaData deviceMetaData;
    public final AppMetaData appMetaData;
    /**
     * Cached device id, filled lazily by getUuid and kept in preferences so it survives restarts.
     */
    public String uuid;
    public final String sessionId;

    public MetaDataManager() {
        this.context = AppContextHolder.getInstance().getAppContext();

        this.deviceMetaData = new DeviceMetaData(this.context);
        this.appMetaData = new AppMetaData(this.context);
        this.networkMetaData = new NetworkMetadata();

        this.networkMetaData.registerListeners(this.context);

        // Called for its side effect: uuid is loaded or generated and stored before any caller
        // reads the field directly.
        this.getUuid();
        int sequence = SdkUtils.sequence;
        this.sessionId = UUID.randomUUID().toString();
    }

    public final int getScreenWidth() {
        try {
            // Any failure, such as a null context in DeviceMetaData, yields 0 instead of an
            // exception; getScreenHeight behaves the same way.
            return this.deviceMetaData.context.getResources().getDisplayMetrics().widthPixels;
        } catch (Exception ignored) {
        }
        return 0;
    }

    public final int getScreenHeight() {
        try {
            return this.deviceMetaData.context.getResources().getDisplayMetrics().heightPixels;
        } catch (Exception ignored) {
        }
        return 0;
    }

    public final int getBatteryLevel() {
        // Battery state is queried again on each call; first holds the level and second the
        // charging state that isCharging reads.
        return DeviceMetaData.getBatteryInfo(this.context).first;
    }

    public final boolean isCharging() {
        return DeviceMetaData.getBatteryInfo(this.context).second;
    }

    public final String getCarrierInfo() {
        Context deviceContext = this.deviceMetaData.context;
        String network = "";

        if (deviceContext == null) {
            return "";
        } else {
            try {
                TelephonyManager carrier = (TelephonyManager) deviceContext.getSystemService("phone");
                String networkOperator = carrier.getNetworkOperator();
                String networkOperatorName = carrier.getNetworkOperatorName();
                // Operator code and name are joined with no separator; if either call throws, the
                // empty initial value is returned.
                network = networkOperator + networkOperatorName;
            } catch (Exception ignored) {
            }
        }

        return network;
    }

    public final int getConnectionType() {
        NetworkMetadata network = this.networkMetaData;
        Context context = this.context;
        int connectType = network.connectType;
        // An unknown state is resolved here and refreshed in the background when permitted
        if (connectType == 0 || connectType == 1) {
            // Codes 0 and 1 both enter this block, so a stored 1 from a missing permission is
            // re-checked on every call.
            if (context == null) {
                connectType = 2;
                network.connectType = 2;
            } else if (context.getPackageManager()
                    .checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) == 0) {
                try {
                    TaskExecutor.execute(new ConnectTypeUpdater(network, context), "ZMNetworkMetadata-updateConnectType");
                } catch (Exception ignored) {
                }
                connectType = 2;
            } else {
                // Without the permission the state is stored as 1, which maps to -1 below.
                connectType = 1;
                network.connectType = 1;
            }
        }

        int connectionType;
        // Internal codes shift down by two for callers: 2 becomes 0, 3 becomes 1 and 10 becomes 8.
        switch (connectType) {
            case 1:
                connectionType = -1;
                break;
            case 2:
                connectionType = 0;
                break;
            case 3:
                connectionType = 1;
                break;
            case 4:
                connectionType = 2;
                break;
            case 5:
                connectionType = 3;
                break;
            case 6:
                connectionType = 4;
                break;
            case 7:
                connectionType = 5;
                break;
            case 8:
                connectionType = 6;
                break;
            case 9:
                connectionType = 7;
                break;
            case 10:
                connectionType = 8;
                break;
            default:
                throw new NullPointerException();
        }
        return connectionType;
    }

    public final String getUuid() {
        // Lookup order is memory, then preferences, then a new random UUID that is saved so later
        // launches reuse it.
        if (TextUtils.isEmpty(this.uuid)) {
            String u = PrefKeys.DEVICE_UUID.get();
            if (TextUtils.isEmpty(u)) {
                int sequence = SdkUtils.sequence;
                u = UUID.randomUUID().toString();
                PrefEditor.put(PrefKeys.DEVICE_UUID, u);
            }
            this.uuid = u;
        }
        return this.uuid;
    }

    // GDPR
    public static String getGdprJson() {
        // Static and reads the global consent holder, so no manager instance is needed; with no
        // consent object every field defaults and the result is "{}".
        JSONObject json = new JSONObject();
        try {
            TcfManager consent = AdManagerHolder.INSTANCE.consentInfo;
            int gdprApplies = consent == null ? 0 : consent.gdprApplies;
            int cmpSdkId = consent == null ? 0 : consent.cmpSdkId;
            int cmpSdkVersion = consent == null ? 0 : consent.cmpSdkVersion;
            int policyVersion = consent == null ? 0 : consent.policyVersion;
            String tcString = consent == null ? "" : consent.tcString;
            String purposeConsents = consent == null ? "" : consent.purposeConsents;
            String purposeLegitimateInterests = consent == null ? "" : consent.purposeLegitimateInterests;

            // Zero numbers and empty strings are left out, so a key appears only when it has a
            // value; gdprApplies 1 with cmpSdkId 0 gives {"gdprApplies":1}.
            if (gdprApplies != 0) {
                json.put("gdprApplies", gdprApplies);
            }
            if (cmpSdkId != 0) {
                json.put("cmpSdkID", cmpSdkId);
            }
            if (cmpSdkVersion != 0) {
                json.put("cmpSdkVersion", cmpSdkVersion);
            }
            if (policyVersion != 0) {
                json.put("policyVersion", policyVersion);
            }

            if (!TextUtils.isEmpty(tcString)) {
		        json.put("tcString", tcString);
            }
            if (!TextUtils.isEmpty(purposeConsents)) {
                json.put("purposeConsents", purposeConsents);
            }
            if (!TextUtils.isEmpty(purposeLegitimateInterests)) {
                json.put("purposeLegitimateInterests", purposeLegitimateInterests);
            }

            return json.toString();

        } catch (Exception ignored) {
        }
        // Reached only if building the JSON throws; callers then get an empty string, not "{}".
        return "";
    }

    public final String getDeviceFlagsJson() {
        try {
            final boolean isCharging = this.isCharging();
            final boolean isRooted = DeviceUtils.isRooted(AppContextHolder.getInstance().getAppContext());
            final boolean isEmulator = DeviceUtils.isEmulator(AppContextHolder.getInstance().getAppContext());
            final boolean isDebuggable = this.appMetaData.debuggable;
            boolean isDebuggerConnected;
            // A failing debugger check counts as not connected, so the other flags are still
            // reported.
            try {
                isDebuggerConnected = Debug.isDebuggerConnected();
            } catch (Exception e) {
                isDebuggerConnected = false;
            }

            JSONArray flags = new JSONArray();

            // Each true condition adds its fixed code in this order; charging plus debuggable
            // gives [1,4].
            if (isCharging) {
                flags.put(1);
            }
            if (isEmulator) {
                flags.put(2);
            }
            if (isRooted) {
                flags.put(3);
            }

            if (isDebuggable) {
                flags.put(4);
            }

            if (isDebuggerConnected) {
                flags.put(5);
            }

            // With no condition true the array holds the single code 0, so the array is never
            // empty; the empty string comes only from a failure.
            if (flags.length() <= 0) {
                flags.put(0);
            }

            return flags.toString();
        } catch (Exception ignored) {
        }
        return "";
    }
}
