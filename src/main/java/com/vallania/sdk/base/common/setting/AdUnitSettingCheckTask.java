/*
 * Runnable that asks AdUnitSettingManager to check one unit id for one ad format. It skips empty
 * ids, and any exception is logged inside run() rather than passed to the thread running it.
 */
package com.vallania.sdk.base.common.setting;

import android.text.TextUtils;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class AdUnitSettingCheckTask implements Runnable {
    public final String unitId;
    public final AdType adFormat;
    public final AdUnitSettingManager owner;

    public AdUnitSettingCheckTask(AdUnitSettingManager owner, String unitId, AdType adFormat) {
        this.owner = owner;
        this.unitId = unitId;
        this.adFormat = adFormat;
    }

    @Override
    public void run() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, this.unitId + " AdUnitSetting checkUpdate ,adFormat = " + this.adFormat + "  unitId = " + this.unitId);
            // An empty or null id means there is nothing to check, so the manager is not called.
            if (!TextUtils.isEmpty(this.unitId)) {
                this.owner.checkUpdate(this.adFormat, this.unitId);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, this.unitId + " AdUnitSetting checkUpdate failed, e" + e);
        }

    }
}
