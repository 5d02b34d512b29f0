/*
 * Network callback for one upload that keeps the batch of events and the TrackManager that sent
 * them. Both outcomes are handed to the manager's executor: a response goes to DeliverySuccessTask
 * and an error to DeliveryFailTask. A null response is only logged, so that batch's stored state
 * is not updated.
 */
package com.vallania.sdk.track.api;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.Checker;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;

import java.util.ArrayList;

public final class ReportListener implements DravivanRequest.Listener {

    public final ArrayList events;
    public final TrackManager dispatcher;

    public ReportListener(TrackManager trackManager, ArrayList events) {
        this.dispatcher = trackManager;
        this.events = events;
    }

    @Override
    public void onSuccessResponse(Object response) {
        // The cast assumes the request delivers a TrackResponse; a null passes through and is
        // caught by the check below.
        TrackResponse trackResponse = (TrackResponse) response;
        if (Checker.isNull(trackResponse)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "track response is null");
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "track response :", trackResponse);
            dispatcher.executor.submit(new DeliverySuccessTask(this, trackResponse));
        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "track error :" + error);
        dispatcher.executor.submit(new DeliveryFailTask(this));
    }
}
