/*
 * Removes successfully sent events from the store and decides whether to flush again at once.
 * After a batch send (dbCheck true), it flushes with merge site 3 while the backlog still holds a
 * full batch. After a single send, it flushes with merge site 2 once stored events exist and the
 * send interval has passed since lastSendTime.
 */
package com.vallania.sdk.track.merge;

import android.os.SystemClock;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;

import java.util.ArrayList;

public final class SendSuccessTask implements Runnable {
    public final boolean dbCheck;
    public final ArrayList events;
    public final MergeReportManager manager;

    public SendSuccessTask(MergeReportManager manager, ArrayList list, boolean dbCheck) {
        this.manager = manager;
        this.events = list;
        this.dbCheck = dbCheck;
    }

    @Override
    public final void run() {
        try {
            manager.store.deleteEvents(this.events);
            if (dbCheck) {
                int countEvents = manager.store.countEvents();
                int mergeMax = MergeConfig.getMergeMax();
                if (mergeMax <= 0) {
                    mergeMax = 100;
                }
                // With a merge size of 100 and 250 rows left, this flushes again, and each later
                // batch success repeats the check.
                if (countEvents >= mergeMax) {
                    manager.executeBatchReport(3);
                    return;
                }
                return;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int countEvents = manager.store.countEvents();
            long lastSendTime = manager.lastSendTime;
            int intervalSeconds = 30;
            try {
                int intervalSec = SettingsHolder.instance.response.mergeIntervalSec;
                if (intervalSec > 0) {
                    intervalSeconds = intervalSec;
                }
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig getMergeIntervalSec failed", th);
            }
            // With the default 30 s interval, a last flush at 100000 ms and now at 131000 ms gives
            // 31000 >= 30000, so stored events are flushed.
            if (countEvents > 0 && elapsedRealtime - lastSendTime >= ((long) 1000) * ((long) (intervalSeconds > 0 ? intervalSeconds : 30))) {
                manager.executeBatchReport(2);
            }
        } catch (Throwable th2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager onSendSuccess run failed", th2);
        }
    }
}
