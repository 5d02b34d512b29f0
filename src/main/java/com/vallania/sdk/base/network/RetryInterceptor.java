/*
 * Acts as an OkHttp interceptor that resends a request when an attempt throws an IOException or
 * gets a 5xx or 408 reply, making up to retryCount extra attempts. The retry count is maxRetry
 * unless the request carries a RequestInterceptor tag, whose errorType picks a count from the
 * shared SDK retry config. Paths whose first segment is bidding or getBiddingResult get no
 * retries. Attempts after the first are reported to TrackManager as request_retry events that
 * carry the attempt index.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.network.bean.RequestRetryConfig;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.IOException;

/**
 * Retries a request on IO errors and on 5xx or 408 responses.
 */
public final class RetryInterceptor implements Interceptor {

    /**
     * Retry count used when the request has no RequestInterceptor tag; 0 means a single attempt.
     */
    public int maxRetry = 0;

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int retryCount = maxRetry;
        RequestInterceptor tag = request.tag(RequestInterceptor.class);
        if(tag != null){
            RequestRetryConfig requestRetryConfig = SdkSettings.ClickSettingsHolder.appSettingResponse.requestRetryConfig;
            // errorType 0 uses networkErrorRetryTimes, 2 uses timeoutRetryTimes, and 1 or any
            // other value uses defaultRetryTimes.
            retryCount = tag.errorType==0 ? requestRetryConfig.networkErrorRetryTimes:
                    (tag.errorType==1 ? requestRetryConfig.defaultRetryTimes:
                            (tag.errorType==2 ? requestRetryConfig.timeoutRetryTimes:requestRetryConfig.defaultRetryTimes));
        }

        Response response = null;
        IOException exception = null;
        String requestUrl = request.url().toString();

        String s = "";
        if (!request.url().pathSegments().isEmpty()) {
            s = request.url().pathSegments().get(0);
        }
        // Only the first path segment is checked, so /bidding/x turns retries off but /v1/bidding
        // does not.
        if(s.equals("bidding")||s.equals("getBiddingResult")){
            retryCount = 0;
        }

        // Makes retryCount + 1 attempts; for example, a retryCount of 2 allows attempts 0, 1 and
        // 2.
        for (int i = 0; i <= retryCount; i++) {
            try {
                VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(logEvent, "retry request times=" + i + " maxRetry=" + retryCount + " requestUrl=" + requestUrl);
                response = chain.proceed(request);
                int responseCode = response.code();
                if (responseCode >= 200 && responseCode < 300) {
                    String errorMsg = null;
                    // A success on the first attempt is returned without a tracking event.
                    if (i == 0) {
                        return response;
                    }
                    TrackEventData trackEventData =  new TrackEventData(null, "request_retry")
                            .putParam("status", "success")
                            .putParam("request_url", requestUrl)
                            .putParam("describe", String.valueOf(i));
                    if (!TextUtils.isEmpty(errorMsg)) {
                        trackEventData.putParam("error_msg", errorMsg);
                    }
                    TrackManager.getInstance().track(trackEventData);
                    return response;
                } else {
                    VallaniaLog.log(logEvent,"retry request responseCode=" + responseCode + " requestInfo=" + requestUrl);
                    // Only server errors and 408 are retried; any other non-2xx reply is returned
                    // at once.
                    if (responseCode >= 500 && responseCode < 600 || responseCode == 408) {
                        continue;
                    }
                }
                return response;
            } catch (IOException e) {
                exception = e;

                String msg = e.getMessage();
                // A failure event is sent only for retry attempts; the first attempt's exception
                // is just kept.
                if (i != 0){
                    TrackEventData trackEventData =  new TrackEventData(null, "request_retry")
                            .putParam("status", "failed")
                            .putParam("request_url", requestUrl)
                            .putParam("describe", String.valueOf(i));
                    if (!TextUtils.isEmpty(msg)) {
                        trackEventData.putParam("error_msg", msg);
                    }
                    TrackManager.getInstance().track(trackEventData);
                }
            } finally {
                // A retryable reply is closed before the next attempt but not on the last one, so
                // a final 5xx or 408 reply is returned to the caller still open.
                if (response != null && i < retryCount
                        && (response.code() >= 500 && response.code() < 600 || response.code() == 408)) {
                    try {
                        response.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // exception is never reset, so if any attempt threw, the last IOException is rethrown even
        // when a later attempt got a 5xx or 408 reply.
        if (exception != null) {
            throw exception;
        }

        return response;
    }

}
