/*
 * Turns the outcome of a tracking API call into a "track_imp" analytics event that is sent through
 * TrackManager. onApiResult reads the fields of the TrackApiResult and sends the event only when
 * its skipReport flag is false. The FlowContext passed at construction is attached to each event.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.model.api.TrackApiResult;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

public final class TrackingResultCallback implements ApiResultCallback {

    public final FlowContext trackingContext;

    public TrackingResultCallback(FlowContext flowContext) {
        this.trackingContext = flowContext;
    }

    @Override
    public final void onApiResult(Object result) {
        int retryCount = 0;
        boolean status = false;
        String trackUrl = "";
        String errorMsg = "";
        // This starts true so that a failed cast or read leaves it true, and then no event is
        // sent.
        boolean hasError = true;
        try {
            // A null result passes the cast but fails on the first field read. That failure, like
            // a wrong type, lands in the catch block, where only errorMsg changes.
            TrackApiResult trackApiResult = (TrackApiResult) result;
            status = trackApiResult.success;
            trackUrl = trackApiResult.url;
            hasError = trackApiResult.skipReport;
            errorMsg = trackApiResult.errorMessage;
            retryCount = trackApiResult.retryCount;
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }
        // The value comes from skipReport, so a successful result with skipReport true is not
        // reported either.
        if (!hasError) {
            TrackEvent trackEvent = new TrackEvent(trackingContext, "track_imp");
            trackEvent.put("tracking_status", status).put("error_msg", errorMsg).put("retry_count", retryCount).put("track_url", trackUrl);
            TrackManager.getInstance().track(trackEvent);
        }

    }
}
