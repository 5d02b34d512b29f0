/*
 * Receives the outcome of a queued EventRequest for one batch and settles the events' rows in
 * TrackDao: it deletes them when delivered and stores them again with status 3 otherwise.
 */
package com.vallania.sdk.track.api;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;

import java.util.ArrayList;

public final class SendListener implements DravivanRequest.Listener {
    public final ReportService reportService;
    public final ArrayList events;

    public SendListener(ReportService reportService, ArrayList events) {
        this.reportService = reportService;
        this.events = events;
    }

    @Override public final void onErrorResponse(VolleyError volleyError) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "track error :" + volleyError);
        try {
            // Errors from marking or writing are only logged, so on a database failure the batch
            // rows keep their current status.
            reportService.markEventsForRetry(events);
            reportService.trackDao.insertEvents(events);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "insertTrackEventSync error :" + e);
        }
    }

    @Override public final void onSuccessResponse(Object obj) {
        TrackResponse trackResponse = (TrackResponse) obj;
        // A null response changes nothing in the database, so the batch keeps status 1.
        if (trackResponse == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "track response is null");
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "track response :", trackResponse);
        try {
            // Only 200–299 counts as delivered: a 204 deletes the batch, while a 302 or 500 stores
            // it again for retry.
            if (!(trackResponse.statusCode >= 200 && trackResponse.statusCode < 300)) {
                reportService.markEventsForRetry(events);
                reportService.trackDao.insertEvents(events);
            } else if (!events.isEmpty()) {
                reportService.trackDao.deleteEvents(events);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "dealEventSendSuccess error :" + e);
        }
    }
}
