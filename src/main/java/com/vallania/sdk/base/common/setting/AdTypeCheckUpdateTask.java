/*
 * Runs AdTypeSettingManager.checkUpdate for one ad type as a Runnable; both are fixed at
 * construction. Any exception is caught and logged so it does not escape to the thread running the
 * task.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class AdTypeCheckUpdateTask implements Runnable {

    public final AdType adType;
    public final AdTypeSettingManager settingManager;

    public AdTypeCheckUpdateTask(AdTypeSettingManager settingManager, AdType adType) {
        this.settingManager = settingManager;
        this.adType = adType;
    }

    @Override
    public final void run() {
        try {
            settingManager.checkUpdate(adType);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, ErrorFormatter.format("AppSetting checkUpdate failed, e", e));
        }
    }
}
