/*
 * Builds a snapshot of device, app and network data for the SDK, with an identifier kept across
 * runs in preferences and a random id made fresh for each instance. The constructor takes the
 * context from ContextHolder, builds DeviceInfo, AppInfo and NetworkState from it, then loads or
 * creates the stored UUID. getNetworkType reads the shared NetworkState status and may hand a
 * NetworkTypeTask to TaskExecutor. The battery getters delegate to DeviceInfo.getBatteryInfo. The
 * static getTcfPrivacyJson serializes the consent info held by ConsentStateHolder.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefsKeys;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.base.common.util.SdkConstants;
import com.vallania.sdk.base.manager.ConsentStateHolder;

import java.util.UUID;

import org.json.JSONObject;

/**
 * VallaniaSdk Device Metadata
 */

public final class DeviceMetadata {

    /**
     * Device information at the time this metadata was created.
     */
    public final DeviceInfo deviceInfo;

    /**
     * Application information at the time this metadata was created.
     */
    public final AppInfo appInfo;

    /**
     * The application context.
     */
    public final Context context;

    /**
     * The network state.
     */
    public final NetworkState networkState;

    /**
     * In-memory copy of the persisted UUID, filled lazily by getUuid, which treats null and empty
     * the same way.
     */
    public String cachedUuid;

    /**
     * Random id generated for this instance.
     */
    public final String sessionId;

    public final int getNetworkType() {
        NetworkState state = this.networkState;
        int status = state.status;
        // Codes 0 and 1 start a refresh. With no context, code 2 is stored. If the permission
        // check returns 0 (PackageManager.PERMISSION_GRANTED), a NetworkTypeTask is given the
        // shared state and this call reports code 2. Otherwise code 1 is stored.
        if (status == 0 || status == 1) {
            if (context == null) {
                status = 2;
                state.status = 2;
            } else if (context.getPackageManager()
                    .checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) == 0) {
                try {
                    // A failure to schedule the task is swallowed, and this call still reports
                    // code 2.
                    TaskExecutor.execute(new NetworkTypeTask(state, context));
                } catch (Exception e) {
                }
                // Only the local status changes here, not state.status. Later calls therefore
                // enter this branch again while the shared state still holds 0 or 1.
                status = 2;
            } else {
                status = 1;
                state.status = 1;
            }
        }
        // Map the internal state code to the reported network type.
        int networkType;
        // Each code n from 1 to 10 maps to n minus 2. For example, 1 gives -1, 3 gives 1 and 10
        // gives 8. Any other code falls to default.
        switch (status) {
            case 1:
                networkType = -1;
                break;
            case 2:
                networkType = 0;
                break;
            case 3:
                networkType = 1;
                break;
            case 4:
                networkType = 2;
                break;
            case 5:
                networkType = 3;
                break;
            case 6:
                networkType = 4;
                break;
            case 7:
                networkType = 5;
                break;
            case 8:
                networkType = 6;
                break;
            case 9:
                networkType = 7;
                break;
            case 10:
                networkType = 8;
                break;
            default:
                throw null;
        }
        return networkType;
    }

    /**
     * Looks in memory first, then in preferences, and only then creates a random UUID, which it
     * writes back. Once written, the same value is returned across restarts.
     */
    public final String getUuid() {
        if (TextUtils.isEmpty(cachedUuid)) {
            cachedUuid = (String) PrefsKeys.uuid.read();
            if (TextUtils.isEmpty(cachedUuid)) {
                int constant = SdkConstants.constant;
                cachedUuid = UUID.randomUUID().toString();
                PrefsWriter.write(PrefsKeys.uuid, cachedUuid);
            }
        }
        return cachedUuid;
    }



    /**
     * The context is assigned first because DeviceInfo, AppInfo and NetworkState.init all read it.
     * getUuid is called for its side effect of priming and persisting the UUID. Two instances
     * share the UUID but get different sessionIds.
     */
    public DeviceMetadata() {
        this.context = ContextHolder.getInstance().getContext();
        deviceInfo = new DeviceInfo(this.context);
        appInfo = new AppInfo(this.context);
        networkState = new NetworkState();
        networkState.init(context);
        getUuid();
        int constant = SdkConstants.constant;
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * Returns the current battery level for the device.
     */
    public final int getBatteryLevel() {
        // Each call runs getBatteryInfo again, so the battery broadcast is read fresh every time.
        // Nothing is cached.
        return (Integer) DeviceInfo.getBatteryInfo(context).first;
    }

    /**
     * Returns whether the device's battery is charging.
     */
    public final boolean isCharging() {
        return (Boolean) DeviceInfo.getBatteryInfo(context).second;
    }


    /**
     * With no consent info, every value becomes 0 or "", and all of them are skipped, giving "{}".
     * If consent info has gdprApplies 1 and tcString "abc", the result is
     * {"gdprApplies":1,"tcString":"abc"}. Any exception returns "" rather than partly built JSON.
     */
    public static String getTcfPrivacyJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            ConsentInfo consentInfo = ConsentStateHolder.ManagerHolder.consentInfo;
            int gdprApplies = consentInfo == null ? 0 : consentInfo.gdprApplies;
            int cmpSdkId = consentInfo == null ? 0 : consentInfo.cmpSdkId;
            int cmpSdkVersion = consentInfo == null ? 0 : consentInfo.cmpSdkVersion;
            int policyVersion = consentInfo == null ? 0 : consentInfo.policyVersion;
            String tcString = consentInfo == null ? "" : consentInfo.tcString;
            String purposeConsents = consentInfo == null ? "" : consentInfo.purposeConsents;
            String purposeLegitimateInterests = consentInfo == null ? "" : consentInfo.purposeLegitimateInterests;
            // Zero and empty values count as unset and are left out, so a real value of 0 is never
            // sent. Note that the cmpSdkId field is written under the key "cmpSdkID".
            if (gdprApplies != 0) {
                jsonObject.put("gdprApplies", gdprApplies);
            }
            if (cmpSdkId != 0) {
                jsonObject.put("cmpSdkID", cmpSdkId);
            }
            if (cmpSdkVersion != 0) {
                jsonObject.put("cmpSdkVersion", cmpSdkVersion);
            }
            if (policyVersion != 0) {
                jsonObject.put("policyVersion", policyVersion);
            }
            if (!TextUtils.isEmpty(tcString)) {
                jsonObject.put("tcString", tcString);
            }
            if (!TextUtils.isEmpty(purposeConsents)) {
                jsonObject.put("purposeConsents", purposeConsents);
            }
            if (!TextUtils.isEmpty(purposeLegitimateInterests)) {
                jsonObject.put("purposeLegitimateInterests", purposeLegitimateInterests);
            }
            // The object is logged before it is serialized for the return value.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " tcfPrivacy " + jsonObject);
        } catch (Exception e) {
            return "";
        }
        return jsonObject.toString();
    }
}
