/*
 * Sends one event on its own, as a one-element batch with no merge site and dbCheck false, without
 * storing it first. A successful send is then followed by the interval check instead of the
 * backlog check.
 */
package com.vallania.sdk.track.merge;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.track.TrackEvent;

import java.util.ArrayList;

public final class ReportImmediatelyTask implements Runnable {
    public final TrackEvent event;
    public final MergeReportManager manager;

    public ReportImmediatelyTask(MergeReportManager manager, TrackEvent trackEvent) {
        this.manager = manager;
        this.event = trackEvent;
    }

    @Override
    public final void run() {
        try {
            ArrayList arrayList = new ArrayList(1);
            arrayList.add(event);
            manager.sendBatch(-1, arrayList, false);
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager reportImmediately run failed", th);
        }
    }
}
