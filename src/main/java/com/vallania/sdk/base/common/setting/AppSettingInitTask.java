/*
 * Runnable that starts an app-settings update check for a key. It logs any Exception instead of
 * letting it escape the thread or executor that runs it.
 */
package com.vallania.sdk.base.common.setting;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class AppSettingInitTask implements Runnable {
    public final AppSettingManager manager;
    public final String key;

    public AppSettingInitTask(AppSettingManager manager,
                       boolean isUserGdprConsent, String key) {
        this.manager = manager;
        this.key = key;
    }

    @Override
    public void run() {
        try {
            // Only Exception is caught here. Errors raised inside checkAppSettingsUpdate still
            // propagate.
            manager.checkAppSettingsUpdate(key);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("AppSetting init failed, e", e));
        }
    }

}
