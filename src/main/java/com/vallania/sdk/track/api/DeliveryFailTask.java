/*
 * Runs on the manager's executor after a failed upload. Only when realtime reporting is off
 * (sdkRealtimeEvent 0) does it mark the batch's events with state 3 through the DAO; otherwise it
 * does nothing. Update errors are logged.
 */
package com.vallania.sdk.track.api;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;

public final class DeliveryFailTask implements Runnable {

    public final ReportListener callback;

    public DeliveryFailTask(ReportListener callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        SdkSettings settings = SettingsHolder.INSTANCE;
        settings.ensureLoaded("sdkRealtimeEvent", false);
        if (settings.config.sdkRealtimeEvent == 0) {
            try {
                callback.dispatcher.trackDao.updateEventState(callback.events, 3);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "RuntimeUtil:updateEventStateFailed:", e);
            }
        }
    }
}
