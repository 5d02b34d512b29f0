/*
 * Receives the outcome of the direct OkHttp upload of one batch. A failure marks the events for
 * retry and writes them back through TrackDao; a success deletes them from the table without
 * examining the result object.
 */
package com.vallania.sdk.track.api;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.IntegerListener;

import java.util.ArrayList;

public final class RetryCallback implements IntegerListener {
    public final ReportService reportService;
    public final ArrayList events;

    public RetryCallback(ReportService reportService, ArrayList events) {
        this.reportService = reportService;
        this.events = events;
    }

    @Override public final void onFailure(String message) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "track error :" + message);
        reportService.markEventsForRetry(events);
        reportService.trackDao.insertEvents(events);
    }

    @Override
    public final void onSuccess(Object obj) {
        if (!events.isEmpty()) {
            reportService.trackDao.deleteEvents(events);
        }
    }
}
