/*
 * Callback for impression-tracking API results: onResult reads the status and URL from a
 * TrackResult and sends a "track_imp" event tagged with the context given at construction.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * Impression 追踪 API 回调
 */
public final class TrackImpressionCallback implements ApiResultCallback {
    
    public final ComponentContext trackingContext;

    public TrackImpressionCallback(ComponentContext trackingContext) {
        this.trackingContext = trackingContext;
    }

    @Override
    public final void onResult(Object result) {
        boolean trackingStatus = false;
        String trackUrl = "";
        
        try {
            // A null result, or one that is not a TrackResult, throws here and is caught, so the
            // event still goes out with false and an empty URL.
            TrackResult response = (TrackResult) result;
            trackingStatus = response.trackingStatus;
            trackUrl = response.trackUrl;
        } catch (Exception e) {
            // 转换失败，使用默认值
        }

        TrackManager.getInstance().track(
                new TrackEventData("track_imp", trackingContext)
                        .putData("tracking_status", trackingStatus)
                        .putData("track_url", trackUrl));
    }
}
