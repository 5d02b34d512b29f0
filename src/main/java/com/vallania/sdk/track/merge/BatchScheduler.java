/*
 * Keeps the merge flush on a repeating cycle: run is posted to the manager's handler, hands the
 * flush to the manager's executor so it does not run on the handler's thread, and then reposts
 * itself.
 */
package com.vallania.sdk.track.merge;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;

/**
 * The merge interval timer: each run flushes the stored events on the manager's executor, then
 * runs again after mergeIntervalSec (30 s by default).
 */
public final class BatchScheduler implements Runnable {
    public final MergeReportManager manager;

    public BatchScheduler(MergeReportManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            // A failed submit is only logged, and the repost below still happens, so one lost
            // flush does not end the cycle.
            manager.executor.execute(new BatchScheduleTask(this));
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager schedule batch failed", th);
        }
        int intervalSec = 30;
        try {
            int value = SettingsHolder.instance.response.mergeIntervalSec;
            // A zero, negative or unreadable setting keeps 30, so the delay is 30000 ms, while
            // mergeIntervalSec 45 gives 45000 ms.
            if (value > 0) {
                intervalSec = value;
            }
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig getMergeIntervalSec failed", th);
        }
        manager.handler.postDelayed(this, 1000L * intervalSec);
    }
}
