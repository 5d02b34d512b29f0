/*
 * Handles an API result and reports a reward-tracking event when the result allows it. A
 * "track_reward" event goes through TrackManager only when the result is a TrackResult with
 * trackingStatus true and skipReport false. The event carries the status and the tracking URL.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class TrackRewardCallback implements ApiResultCallback {
    public final ComponentContext componentContext;

    public TrackRewardCallback(ComponentContext componentContext) {
        this.componentContext = componentContext;
    }

    @Override
    public final void onResult(final Object obj) {
        boolean tracking_status = false;
        String track_url = "";
        // This starts as true, so a result of another type or any exception during reading skips
        // the report.
        boolean error = true;
        try {
            if (!(obj instanceof TrackResult)) {
                error = true;
            } else {
                TrackResult tmpNetResult = (TrackResult) obj;
                tracking_status = tmpNetResult.trackingStatus;
                track_url = tmpNetResult.trackUrl; // TrackerUrl
                error = tmpNetResult.skipReport;
            }
        } catch (Exception unused) {
        }
        // A TrackResult with skipReport true sends nothing, even when trackingStatus is true.
        if (!error && tracking_status) {
            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext, "track_reward").putParam("tracking_status", tracking_status).putParam("track_url", track_url));
        }
    }
}
