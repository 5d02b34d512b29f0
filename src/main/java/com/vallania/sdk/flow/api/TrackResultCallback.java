/*
 * Wraps the callback of a tracking call. It logs each result and, when a TrackResult shows a real,
 * uncached request with a URL and a positive trackType, reports a track_report_success or
 * track_report_fail event. It then runs follow-up work for reward and impression tracking, and
 * finally passes the result on to the wrapped callback. Results that are not a TrackResult, such
 * as the exceptions the provider passes for empty URLs, build no event and get no follow-up; they
 * are only logged and forwarded.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;

/**
 * 处理统计子方法上报结果回调
 */
class TrackResultCallback implements ApiResultCallback {

    /**
     * Name of the tracking method that produced the result; onResult switches on it to pick the
     * follow-up.
     */
    public final String methodName;
    public final ComponentContext context;
    public final ApiResultCallback callback;

    public TrackResultCallback(TrackingApiProvider provider, String methodName, ComponentContext context, ApiResultCallback callback) {
        this.methodName = methodName;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onResult(Object result) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: " + methodName + "   result = " + result);
        TrackEventData requestEvent = null;
        // Only a TrackResult counts as success here. Exceptions passed by the provider take the
        // false branch, so requestEvent stays null.
        boolean isSuccess = result instanceof TrackResult;
        if (isSuccess) {
            boolean success = false;
            String trackUrl = "";
            boolean isCache = true;
            String errorMsg = "";
            int retry = 0;
            String trackSource = "native";
            // The defaults above apply if the fields cannot be read. The catch restores them but
            // keeps the exception message, and because isCache ends up true, no event is built.
            try {
                TrackResult trackResult = (TrackResult) result;
                success = trackResult.success;
                trackUrl = trackResult.trackUrl;
                isCache = trackResult.cached;
                errorMsg = trackResult.errorMessage;
                // trackType is used as the retry count for the event.
                retry = trackResult.trackType;
                trackSource = trackResult.trackSource;
            } catch (Exception e) {
                success = false;
                trackUrl = "";
                errorMsg = e.getMessage();
                trackSource = "native";
                isCache = true;
            }

            // An event is built only for an uncached request with a URL and at least one retry.
            // For example, trackUrl "u", cached false, trackType 2 and success false give a
            // track_report_fail event with retry_count 2. A cached result or trackType 0 gives
            // none.
            if (!TextUtils.isEmpty(trackUrl) && !isCache && retry > 0 ) {
                //上报失败后的请求链路
                String eventType = success ? "track_report_success" : "track_report_fail";
                requestEvent = new TrackEventData(context, eventType)
                        .putData("tracking_status", success)
                        .putData("error_msg", errorMsg)
                        .putData("retry_count", retry)
                        .putData("track_url", trackUrl);
                if(!TextUtils.isEmpty(trackSource)) {
                    requestEvent.putExtraData("track_source", trackSource);
                }

            }
        }
        // Reached for every result, with requestEvent left null when no event was built.
        TrackManager.getInstance().track(requestEvent);

        if (isSuccess) {
            TrackResult trackResult = (TrackResult) result;
            try {
                if (!TextUtils.isEmpty(methodName)) {
                    // Follow-up runs only for reward and impression tracking. Any throwable it
                    // raises is swallowed, so the wrapped callback below is still reached.
                    switch (methodName) {
                        case "trackAdReward":
                            TrackHelper.afterRewardTrack(context, trackResult);
                            break;
                        case "trackAdImpression":
                            TrackHelper.afterImpressionTrack(context, trackResult);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Continue with real callback
        if(callback != null) callback.onResult(result);
    }


}
