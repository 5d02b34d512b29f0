/*
 * Reports the outcome of a reward tracking request as a track_reward event. onResult reads success
 * and trackUrl from a TrackResult; a null or wrong-typed result is swallowed, and the event still
 * goes out with status false and an empty URL.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class RewardTrackCallback implements ApiResultCallback {
    public final ComponentContext context;

    public RewardTrackCallback(ComponentContext context) {
        this.context = context;
    }

    @Override
    public final void onResult(Object resultObject) {
        boolean resultSuccess = false;
        String trackUrl = "";
        try {
            TrackResult result = (TrackResult) resultObject;
            resultSuccess = result.success;
            trackUrl = result.trackUrl;
        } catch (Exception ignored) {
        }
        TrackManager.getInstance().trackEvent((new TrackEventData(this.context, "track_reward"))
                .putExtra("tracking_status", resultSuccess)
                .putExtra("track_url", trackUrl)
        );
    }
}
