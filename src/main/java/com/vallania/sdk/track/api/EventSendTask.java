/*
 * Runnable that hands one TrackEvent to ReportService.reportEvent; any Throwable is caught and
 * dropped, so a failed report never escapes into the thread running the task.
 */
package com.vallania.sdk.track.api;

import com.vallania.sdk.track.TrackEvent;

public final class EventSendTask implements Runnable {
    public final TrackEvent event;
    public final ReportService reportService;

    public EventSendTask(ReportService reportService, TrackEvent event) {
        this.reportService = reportService;
        this.event = event;
    }

    @Override
    public final void run() {
        try {
            reportService.reportEvent(event);
        } catch (Throwable ignored) {

        }
    }
}
