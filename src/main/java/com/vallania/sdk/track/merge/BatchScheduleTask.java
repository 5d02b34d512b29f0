/*
 * Runs one batch flush with merge site 4 via the scheduler's manager, silently dropping any
 * throwable it raises.
 */
package com.vallania.sdk.track.merge;

public final class BatchScheduleTask implements Runnable {
    public final BatchScheduler scheduler;

    public BatchScheduleTask(BatchScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void run() {
        try {
            scheduler.manager.executeBatchReport(4);
        } catch (Throwable unused) {
        }
    }
}
