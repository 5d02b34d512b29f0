/*
 * Settles a batch of sent events after the tracking request ends. A 2xx status deletes the batch
 * from the database. A non-2xx status or a network error marks each event with status 3 and the
 * retry type, then saves it back for a later send. A null response is only logged, and the events
 * are left neither deleted nor re-saved.
 */
package com.vallania.sdk.track.api;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackEventType;

import java.util.ArrayList;

public final class EventResponseListener implements DravivanRequest.Listener {
    public final ReportService service;
    public final ArrayList<TrackEvent> events;

    public EventResponseListener(ReportService service, ArrayList<TrackEvent> events) {
        this.service = service;
        this.events = events;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "track error :" + error);
        try {
            // mark the events for retry before storing them again
            if (!events.isEmpty()) {
                for (TrackEvent event : events) {
                    if (event == null) {
                        continue;
                    }
                    event.status = 3;
                    event.eventType = TrackEventType.TRACK_EVENT_TYPE_RETRY;
                }
            }
            // Runs even when the list is empty; any database failure is logged and the events stay
            // as they are.
            service.database.saveEvents(events);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("insertTrackEventSync error :", e));
        }

    }

    @Override
    public final void onSuccessResponse(Object response) {
        TrackResponse trackResponse;
        // The cast happens before the try block, so only a TrackResponse payload is expected here.
        if (ObjectUtil.isEmpty(trackResponse = (TrackResponse) response)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "track response is null");
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "track response :", trackResponse);
            try {
                int statusCode = trackResponse.statusCode;
                // Example: 204 deletes the batch, while 302 or 500 re-saves it for retry.
                if (statusCode >= 200 && statusCode < 300) {
                    if (!events.isEmpty()) {
                        service.database.deleteEvents(events);
                    }
                } else {
                    // mark the events for retry before storing them again
                    if (!events.isEmpty()) {
                        for (TrackEvent event : events) {
                            if (event == null) {
                                continue;
                            }
                            event.status = 3;
                            event.eventType = TrackEventType.TRACK_EVENT_TYPE_RETRY;
                        }
                    }
                    service.database.saveEvents(events);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("dealEventSendSuccess error :", e));
            }

        }
    }
}
