/*
 * Turns an API result into a "track_imp" event, sent through the shared TrackManager with the
 * context given at construction, when the result is a TrackResult.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class ImpressionTrackCallback implements ApiResultCallback {
    public final ComponentContext context;

    public ImpressionTrackCallback(ComponentContext context) {
        this.context = context;
    }

    @Override
    public final void onResult(Object obj) {
        boolean status;
        String trackUrl;
        boolean success;
        try {
            TrackResult result = (TrackResult) obj;
            status = result.trackingStatus;
            trackUrl = result.url;
            success = result.skipReport;
        } catch (Exception e) {
            status = false;
            trackUrl = "";
            success = true;
        }
        // Reports only when skipReport is false and trackingStatus is true, so a result with
        // status true and skipReport true sends nothing.
        if (!success && status) {
            TrackManager.getInstance().trackEvent(new TrackEventData(this.context, "track_imp")
                    .putParam("tracking_status", status)
                    .putParam("track_url", trackUrl));
        }
    }
}
