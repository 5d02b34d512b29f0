/*
 * Resets the stored events' status through the manager's store when merging starts, ignoring any
 * failure.
 */
package com.vallania.sdk.track.merge;

public final class StartMergeTask implements Runnable {
    public final MergeReportManager manager;

    public StartMergeTask(MergeReportManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            manager.store.resetEventStatus();
        } catch (Throwable unused) {
        }
    }
}
