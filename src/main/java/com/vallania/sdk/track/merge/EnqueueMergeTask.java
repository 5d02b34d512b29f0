/*
 * Adds one event to the merge store and flushes a batch once the stored backlog reaches the merge
 * size. It runs on the manager's single-thread executor, so the save and the count happen in order
 * with other store tasks.
 */
package com.vallania.sdk.track.merge;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.track.TrackEvent;

import java.util.ArrayList;

public final class EnqueueMergeTask implements Runnable {
    public final TrackEvent event;
    public final MergeReportManager manager;

    public EnqueueMergeTask(MergeReportManager manager, TrackEvent trackEvent) {
        this.manager = manager;
        this.event = trackEvent;
    }

    @Override
    public final void run() {
        try {
            ArrayList arrayList = new ArrayList(1);
            arrayList.add(event);
            manager.store.saveEvents(arrayList);
            int countEvents = manager.store.countEvents();
            int mergeMax = MergeConfig.getMergeMax();
            if (mergeMax <= 0) {
                mergeMax = 100;
            }
            // With the default of 100, the hundredth stored event triggers a flush tagged with
            // merge site 1.
            if (countEvents >= mergeMax) {
                manager.executeBatchReport(1);
            }
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager enqueueMerge run failed", th);
        }
    }
}
