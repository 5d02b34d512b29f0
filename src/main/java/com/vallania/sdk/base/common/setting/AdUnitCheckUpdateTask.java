/*
 * Runnable that asks AdUnitSettingManager to check one ad unit's setting for the given ad format;
 * the manager, unit id and format are fixed at construction. Any exception is logged instead of
 * thrown.
 */
package com.vallania.sdk.base.common.setting;

import android.text.TextUtils;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class AdUnitCheckUpdateTask implements Runnable {

    public final String unitId;
    public final AdType adFormat;
    public final AdUnitSettingManager settingManager;

    public AdUnitCheckUpdateTask(AdUnitSettingManager settingManager, String unitId, AdType adFormat) {
        this.settingManager = settingManager;
        this.unitId = unitId;
        this.adFormat = adFormat;
    }

    @Override
    public final void run() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, unitId + " AdUnitSetting checkUpdate ,adFormat = " + adFormat + "  unitId = " + unitId);
            // A null or empty unit id ends the task after the log line, so the manager is never
            // asked to check an unnamed unit.
            if (TextUtils.isEmpty(unitId)) {
                return;
            }
            settingManager.checkUpdate(adFormat, unitId);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, unitId + " AdUnitSetting checkUpdate failed, e" + e);
        }
    }
}
