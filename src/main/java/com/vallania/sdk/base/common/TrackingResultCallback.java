/*
 * Turns one tracking result into a "track_imp" metrics event carrying its success flag and URL,
 * tied to the component context given at construction.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.MetricsTracker;
import com.vallania.sdk.track.TrackEventData;

/**
 * {@link ApiResultCallback} that reports the result of an impression tracking call.
 */
public final class TrackingResultCallback implements ApiResultCallback {
    public final ComponentContext flowContext;

    public TrackingResultCallback(ComponentContext fc){
        flowContext = fc;
    }

    @Override
    public final void onResult(Object result) {
        // These defaults stay when the result is null or not a TrackResult, since the catch
        // swallows the cast or null error, so a failed event is still sent.
        boolean trackingResult = false;
        String trackDest = "";
        try {
            TrackResult res = (TrackResult) result;
            trackingResult = res.success;
            trackDest = res.url;
        } catch (Exception ignore) {}
        // One event is sent per call, so a handleTrack request with several URLs produces one
        // event for each URL.
        MetricsTracker.getInstance().trackEvent(new TrackEventData("track_imp", flowContext)
                .addData("tracking_status", trackingResult)
                .addData("track_url", trackDest));

    }
}
