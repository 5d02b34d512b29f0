/*
 * Handles the outcome of one tracking-URL request and decides whether to retry it. On failure it
 * logs the error and reports it when enabled. It then either ends the track through
 * TrackHandler.finishTrack or schedules TrackHandler.sendTrackRequest again with retryCount one
 * higher after a backoff delay. On success it reports the result and notifies the URL's pending
 * callbacks. It then records the URL with an absolute expiry time and clears the URL's lock and
 * in-progress entry. Both paths send exceptions to finishTrack, so a broken callback still closes
 * the track.
 */
package com.vallania.sdk.base.common;

import android.os.SystemClock;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.RetryBackoff;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.api.TrackResponse;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class TrackRetryListener implements DravivanRequest.Listener {
    public final FlowContext context;
    public final String url;
        public final int retryCount;
        public final String source;
        /**
         * Must come from the SystemClock.elapsedRealtime clock, because both callbacks subtract it
         * from that clock to get the request duration they report.
         */
        public final long startTimeMs;
        public final String extra;
        /**
         * Seconds a successful URL stays recorded; on success it becomes an absolute wall-clock
         * expiry.
         */
        public final int ttlSeconds;
        public final boolean enabled;
        /**
         * Upper bound on retryCount: with maxRetries 0 and retryCount 0, the first failure goes
         * straight to finishTrack.
         */
        public final int maxRetries;
        public final String payload;

        public TrackRetryListener(boolean enabled, FlowContext context, String url, int retryCount, String source, long startTimeMs, String extra, int ttlSeconds, int maxRetries, String payload) {
            this.enabled = enabled;
            this.context = context;
            this.url = url;
            this.retryCount = retryCount;
            this.source = source;
            this.startTimeMs = startTimeMs;
            this.extra = extra;
            this.ttlSeconds = ttlSeconds;
            this.maxRetries = maxRetries;
            this.payload = payload;
        }


        @Override
        public void onErrorResponse(VolleyError error) {
            // A null error or a null message both become "unknown error", so logging, reporting
            // and finishTrack always get a non-null message.
            String failedMessage = error != null && error.getMessage() != null
                    ? error.getMessage() : "unknown error";
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    new StringBuilder()
                            .append("TrackHandler, start Resolved trackUrl:  ")
                            .append(url)
                            .append(" failed message = ")
                            .append(failedMessage)
                            .append(", retryCount=")
                            .append(retryCount)
                            .toString());
            // Declared outside the try so the catch block can still pass the last known code, or
            // -1, to finishTrack.
            int statusCode = -1;
            try {
                statusCode = error != null ? error.getStatusCode() : -1;
                if (enabled) {
                    TrackHelper.reportTrackRequest(context, url, retryCount,
                            source, false, statusCode, failedMessage,
                            SystemClock.elapsedRealtime() - startTimeMs);
                }
                // 判断是否应该重试
                boolean shouldRetry = statusCode == -1
                        || (statusCode >= 500 && statusCode < 600)
                        || statusCode == 408 || statusCode == 429;
                // The status codes treated as retryable are -1 (no error object or no HTTP
                // status), 5xx, 408 and 429; anything else, such as 404, ends at once. Retries are
                // also bounded: with maxRetries 3, only retryCount 0, 1 and 2 schedule another
                // attempt.
                boolean hasRetries = retryCount < maxRetries;
                if (!shouldRetry || !hasRetries) {
                    TrackHandler.finishTrack(url, extra, failedMessage, statusCode, retryCount);
                    return;
                }
                final int nextCount = retryCount + 1;
                long delay = 0;
                // With a real status and a response, RetryBackoff derives the delay from the next
                // attempt number and the response headers. In every other case the local formula
                // below is used.
                if (statusCode != -1 && error != null) {
                    NetworkResponse volleyResponse = error.networkResponse;
                    if (volleyResponse != null) {
                        delay = RetryBackoff.computeDelay(nextCount, volleyResponse.headers);
                    } else {
                        // exponential backoff capped at 10s, plus up to 20% jitter
                        long baseDelay = Math.min((long) (Math.pow(2.0, retryCount) * 1000.0), 10000L);
                        delay = baseDelay + (long) (RetryBackoff.random.nextDouble() * (baseDelay * 0.2));
                    }
                } else {
                    // The exponent is the current retryCount, not nextCount. For example,
                    // retryCount 0 gives 1000 ms plus up to 200 ms of jitter, and retryCount 3
                    // gives 8000 ms. From retryCount 4 the base is capped at 10000 ms, so the
                    // delay stays below 12000 ms.
                    long baseDelay = Math.min((long) (Math.pow(2.0, retryCount) * 1000.0), 10000L);
                    delay = baseDelay + (long) (RetryBackoff.random.nextDouble() * (baseDelay * 0.2));
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        new StringBuilder()
                                .append("TrackHandler, schedule retry url : ")
                                .append(url)
                                .append(" Next attempt=")
                                .append(nextCount)
                                .append("/")
                                .append(maxRetries)
                                .append(", delayMs=")
                                .append(delay)
                                .append(" statusCode:")
                                .append(statusCode)
                                .toString());
                // Final copies for the lambda. The retry resends the same url, extra, payload and
                // ttl with the incremented count and the same maxRetries, so the bound above still
                // applies.
                final String nextUrl = url;
                final long nextDelay = delay;
                final int next = nextCount;
                try {
                    TaskExecutor.getScheduler().schedule(
                            () -> {
                            TrackHandler.sendTrackRequest(
                                    nextUrl, extra, payload, ttlSeconds,
                                    next, maxRetries, enabled, context);
                    }, nextDelay, TimeUnit.MILLISECONDS);
                } catch (Throwable t) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "schedule(Track-Retry) error", t);
                }

            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        new StringBuilder("    >> [TrackHandler] makeTrackingHttpRequest onErrorResponse call back Failed: ")
                                .append(e.getMessage())
                                .toString());
                // Any exception while reporting or choosing the retry ends the track, using the
                // exception message or an empty string when it has none.
                TrackHandler.finishTrack(url, extra, e.getMessage() != null
                                ? e.getMessage() : "", statusCode, retryCount);
            }
        }

        @Override
        public void onSuccessResponse(Object response) {
            TrackResponse trackResponse = (TrackResponse) response;
            try {
                // 上报跟踪事件
                if (enabled) {
                    TrackHelper.reportTrackRequest(context, url,
                            retryCount, source, true,
                            -1, null,
                            SystemClock.elapsedRealtime() - startTimeMs);
                }
                // 通知所有等待的回调
                TrackHandler.notifyPendingCallbacks(url,
                        new ApiResult(true, url, "", false, retryCount, extra));
                // Wall-clock time is used here, unlike the durations, because the expiry is stored
                // as an absolute timestamp. The ttlSeconds * 1000L product is computed in long, so
                // large TTLs do not overflow int; for example, 3600 s gives now + 3,600,000 ms.
                long endTimeMs = System.currentTimeMillis();
                final long absTtlTime = endTimeMs + ttlSeconds * 1000L;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        new StringBuilder()
                                .append("TrackHandler, start Resolved Url, success, time = ")
                                .append(com.vallania.sdk.base.network.volley.toolbox.HttpDateFormatter.format(new Date(absTtlTime)))
                                .toString());
                // 缓存状态
                TrackHandler.recordTrackedUrl(url, absTtlTime);

                // 清理资源
                TrackHandler.removeUrlLock(url);
                // Runs last, after waiting callbacks have the result and the expiry is recorded.
                TrackHandler.trackingUrls.remove(url);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorFormatter.format("    >> [TrackHandler] makeTrackingHttpRequest onSuccessResponse call back Failed: ",
                                e));
                // A failure after a successful response still closes the track through
                // finishTrack, with status -1 and a fallback message when the exception has none.
                TrackHandler.finishTrack(url, extra, e.getMessage() != null
                        ? e.getMessage() : "onSuccessResponse exception", -1, retryCount);
            }
        }
}
