/*
 * Turns the result of an impression tracking request into a track_imp event on the stored context,
 * recording whether it succeeded and the tracked URL.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * Callback triggered after an impression tracking attempt.
 */
public final class TrackImpCallback implements ApiResultCallback {
    public final ComponentContext context;
    public TrackImpCallback(ComponentContext context) { this.context = context; }
    @Override
    public final void onResult(Object data) {
        boolean success = false;
        String trackUrl = "";
        // Null or non-TrackResult data is swallowed here, so the event still fires with success
        // false and an empty URL.
        try {
            TrackResult result = (TrackResult) data;
            success = result.success;
            trackUrl = result.trackUrl;
        } catch (Exception ignored) {}
        TrackManager.getInstance().trackEvent(new TrackEventData(context, "track_imp")
            .putExtra("tracking_status", success)
            .putExtra("track_url", trackUrl));
    }
}
