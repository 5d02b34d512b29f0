/*
 * Handles the outcome of one tracking HTTP request for a URL at a given retry index. On success it
 * stores the URL with an expiry ttlSeconds ahead, clears its lock and in-flight entry, and then
 * tells waiting callers. On error it reports failure at once for a non-retryable status or when
 * retries are spent. Otherwise it schedules TrackHandler.requestTrack again on the retry scheduler
 * with the index plus one, after a backoff delay.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.HttpRetryBackoff;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.track.api.TrackResponse;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class TrackRetryListener implements DravivanRequest.Listener {

    public final String trackUrl;
    /**
     * Retry index of this request. A retry is only scheduled while it is below maxRetries, and the
     * next request receives it plus one.
     */
    public final int retryCount;
    public final String trackType;
    public final int ttlSeconds;
    public final int maxRetries;

    public TrackRetryListener(String trackUrl, String trackType, int retryCount, int ttlSeconds, int maxRetries) {
        this.trackUrl = trackUrl;
        this.retryCount = retryCount;
        this.trackType = trackType;
        this.ttlSeconds = ttlSeconds;
        this.maxRetries = maxRetries;

    }

    @Override
    public void onSuccessResponse(Object response) {
        TrackResponse trackResponse = (TrackResponse) response;

        try {
            // Multiplying by 1000L does the arithmetic in long, so large TTLs do not overflow int.
            // For example, a TTL of 3600 gives now plus 3,600,000 ms.
            long expireTimeMillis = System.currentTimeMillis() + ttlSeconds * 1000L;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackHandler, start Resolved Url, success, time = "
                    + com.vallania.sdk.base.network.volley.toolbox.HttpDateFormatter.format(new Date(expireTimeMillis)));
            TrackHandler.markTracked(trackUrl, expireTimeMillis);
            TrackHandler.removeUrlLock(trackUrl);
            TrackHandler.trackingUrls.remove(trackUrl);
            // Callers are told once the record is kept, so one that asks again at once finds it.
            TrackHandler.notifyPendingCallbacks(trackUrl, new TrackResult(true, trackUrl, "", false, retryCount, trackType));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [TrackHandler] makeTrackingHttpRequest onSuccessResponse call back Failed: ", e));
            // A failure anywhere in the success bookkeeping is reported as a track failure with
            // the exception message, or with a fixed text when the message is null.
            TrackHandler.reportFailure(trackUrl, trackType, e.getMessage() != null ? e.getMessage() : "onSuccessResponse exception", retryCount);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A null error or a null message both fall back to "unknown error".
        String message = error != null && error.getMessage() != null ? error.getMessage() : "unknown error";

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackHandler, start Resolved trackUrl:  " + trackUrl + " failed message = " + message + ", retryCount=" + retryCount);
        try {
            int statusCode = error != null ? error.getStatusCode() : -1;
            // Without a status code the failure is treated as retryable
            boolean isRetryableError = statusCode == -1 ||
                    (statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR && statusCode < 600 ||
                            statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                            statusCode == 429);
            boolean hasRetryCount = retryCount < maxRetries;

            // Retryable statuses are -1, 408, 429 and 500 to 599. A 404, or a 503 arriving when
            // retryCount already equals maxRetries, goes straight to reportFailure.
            if (!isRetryableError || !hasRetryCount) {
                TrackHandler.reportFailure(trackUrl, trackType, message, retryCount);
                return;
            }

            int nextAttempt = retryCount + 1;
            long delayMs;
            // Only a real HTTP response goes to HttpRetryBackoff.retryDelay, which receives the
            // response headers. A status of -1 or a missing networkResponse uses the local
            // exponential backoff below.
            if (statusCode != -1 && error != null && error.networkResponse != null) {
                delayMs = HttpRetryBackoff.retryDelay(nextAttempt, error.networkResponse.headers);
            } else {
                // Local backoff is 1000·2^retryCount ms, capped at 10000, plus up to 20% jitter.
                // For example, retryCount 2 gives 4000 ms plus 0 to 800 ms. RetryCount 4 would
                // give 16000 ms, which is capped to 10000 ms plus 0 to 2000 ms.
                long baseDelay = (long) (1000 * Math.pow(2, retryCount));
                long calculatedDelay = Math.min(baseDelay, 10000);
                long jitter = (long) (calculatedDelay * 0.2 * HttpRetryBackoff.random.nextDouble());
                delayMs = calculatedDelay + jitter;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackHandler, schedule retry url : " + trackUrl + " Next attempt=" + nextAttempt + "/" + maxRetries + ", delayMs=" + delayMs+" statusCode:"+statusCode);
            int attempt = nextAttempt;
            int maxAttempts = maxRetries;
            try {
                ScheduledExecutorService scheduler = ThreadPoolManager.getRetryScheduler();
                // The retry calls requestTrack with the next attempt number and the same URL,
                // type, TTL and limit, so the index rises by one per round until it reaches
                // maxRetries.
                scheduler.schedule(() -> TrackHandler.requestTrack(trackUrl, trackType, ttlSeconds, attempt, maxAttempts), delayMs, TimeUnit.MILLISECONDS);
            } catch (Throwable t) {
                // A scheduling error is only logged, and the method ends without making another
                // request.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "schedule(Track-Retry) error", t);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] makeTrackingHttpRequest onErrorResponse call back Failed: " + e.getMessage());
            // Unexpected errors while choosing or scheduling the retry are reported as a failure
            // with the current retryCount.
            TrackHandler.reportFailure(trackUrl, trackType, e.getMessage() != null ? e.getMessage() : "", retryCount);
        }
    }
}
