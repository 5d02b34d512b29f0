/*
 * Decorates another ApiResultCallback and emits a "track_url_result" metric for tracking results.
 * A metric is sent only when this wrapper is enabled, the result is an ApiResult and TrackManager
 * has metrics turned on. The wrapped callback then always receives the same result, whether or not
 * a metric was sent or building it failed.
 */
package com.vallania.sdk.base.common;

import android.os.SystemClock;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;

public final class TrackUrlResultCallback implements ApiResultCallback {

    public final ComponentContext context;
    public final long startTimeMs;
    public final boolean enabled;
    public final ApiResultCallback callback;

    public TrackUrlResultCallback(boolean enabled, ComponentContext context, long startTimeMs, ApiResultCallback callback) {
        this.enabled = enabled;
        this.context = context;
        this.startTimeMs = startTimeMs;
        this.callback = callback;
    }


    @Override
    public void onResult(Object result) {
        if (enabled && result instanceof ApiResult) {
            ComponentContext flowContext = context;
            ApiResult apiResult = (ApiResult) result;
            long costDuration = SystemClock.elapsedRealtime() - startTimeMs;
            if (TrackManager.getInstance().metricsEnabled) {
                try {
                    boolean status = apiResult.success;
                    String trackResult = "failed";
                    // fromCache is checked first, so a cached result is labelled "cache" even when
                    // success is false.
                    if (apiResult.fromCache) {
                        trackResult = "cache";
                    } else if (status) {
                        trackResult = "success";
                    }
                    // Cached results report retry_count 0 whatever retryCount holds. The duration
                    // uses the elapsedRealtime clock, so startTimeMs must come from that clock
                    // too.
                    TrackEvent trackEvent = new TrackEvent(flowContext, "track_url_result")
                            .put("tracking_status", status)
                            .put("track_url", apiResult.url)
                            .put("retry_count", apiResult.fromCache ? 0 : apiResult.retryCount)
                            .put("duration", costDuration)
                            .putExtra("tracking_result", trackResult);
                    // Error code and message are added only for failures, with a null message sent
                    // as an empty string.
                    if (!apiResult.success) {
                        trackEvent.put("error_code", apiResult.errorCode)
                                .put("error_msg", apiResult.errorMessage != null ? apiResult.errorMessage : "");
                    }
                    TrackManager.getInstance().track(trackEvent);
                } catch (Exception e) {
                    // Metric failures are only logged, so they cannot stop the delegation below.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHelper] trackUrlResult failed: ", e));
                }
            }
        }
        // Runs for every result, including values that are not ApiResult and calls where tracking
        // is disabled or failed.
        this.callback.onResult(result);
    }
}
