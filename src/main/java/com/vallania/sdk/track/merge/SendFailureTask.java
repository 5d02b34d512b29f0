/*
 * Marks each non-null failed event with status 3 and the RETRY type, then saves the whole list
 * back to the store, so its retry field shows the RETRY ordinal when sent again. It runs on the
 * manager's executor, so the save is ordered with other store work; errors are only logged.
 */
package com.vallania.sdk.track.merge;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackEventType;

import java.util.ArrayList;

public final class SendFailureTask implements Runnable {
    public final ArrayList events;
    public final MergeReportManager manager;

    public SendFailureTask(MergeReportManager manager, ArrayList list) {
        this.manager = manager;
        this.events = list;
    }

    @Override
    public final void run() {
        try {
            ArrayList<TrackEvent> arrayList = events;
            for (TrackEvent next : arrayList) {
                if (next != null) {
                    next.eventStatus = 3;
                    next.eventType = TrackEventType.TRACK_EVENT_TYPE_RETRY;
                }
            }
            manager.store.saveEvents(events);
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager onSendFailure run failed", th);
        }
    }
}
