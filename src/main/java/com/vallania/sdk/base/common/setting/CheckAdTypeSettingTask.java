/*
 * A Runnable that runs one checkAdTypeSettingUpdate call for its ad type, catching and logging any
 * Exception so that a failed check does not escape to the thread that runs it.
 */
package com.vallania.sdk.base.common.setting;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class CheckAdTypeSettingTask implements Runnable {
    public final AdType adType;
    public final AdTypeSettingManager setting;

    public CheckAdTypeSettingTask(AdTypeSettingManager adTypeSettingManager, AdType adType) {
        this.setting = adTypeSettingManager;
        this.adType = adType;
    }

    @Override
    public final void run() {
        try {
            // The ad type is fixed at construction, so each task checks exactly one type.
            this.setting.checkAdTypeSettingUpdate(this.adType);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("AppSetting checkUpdate failed, e", e));
        }
    }
}
