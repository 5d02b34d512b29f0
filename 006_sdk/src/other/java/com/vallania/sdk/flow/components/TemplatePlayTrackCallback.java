/*
 * Reports the outcome of a Tracking API click call as a track_click event.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.model.api.ApiResponse;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

class TemplatePlayTrackCallback implements ApiResultCallback {
    public final TemplatePlayComponent component;

    public TemplatePlayTrackCallback(TemplatePlayComponent component) {
        this.component = component;
    }

    @Override
    public final void onResult(Object result) {
        // A null or non-ApiResponse result makes the cast throw, so track_click still goes out
        // with status false and an empty URL.
        boolean trackStatus = false;
        String url = "";
        try {
            ApiResponse apiResponse = (ApiResponse) result;
            trackStatus = apiResponse.success;
            url = apiResponse.url;
        } catch (Exception e) {
            // ignore
        }
        TrackManager.getInstance().track(new TrackEventData("track_click", component.context)
                .putData("tracking_status", trackStatus)
                .putData("track_url", url));
    }
}
