/*
 * Reports the outcome of a tracking request as a track_click event, using the presenter's
 * component context rather than the flow context.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

/**
 * 追踪结果回调
 */
class TrackingResultCallback implements ApiResultCallback {
    public final TemplatePlayComponent component;

    public TrackingResultCallback(TemplatePlayComponent component) {
        this.component = component;
    }

    @Override
    public final void onResult(Object result) {
        boolean isSuccess = false;
        String rawUrl = "";
        try {
            // If result is not a TrackResult, or reading it throws, the event is still sent with
            // tracking_status false and track_url set to "".
            TrackResult clickResult = (TrackResult) result;
            isSuccess = clickResult.success;
            rawUrl = clickResult.url;
        }catch (Exception e){
        }
        // 上报追踪结果
        TrackManager.getInstance().track(new TrackEvent(component.presenter.componentContext, "track_click")
                .put("tracking_status", isSuccess)
                .put("track_url", rawUrl));
    }
}
