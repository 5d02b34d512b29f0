/*
 * Sends one tracking request synchronously on the thread that runs it and reports the outcome to a
 * TrackRetryListener. run builds a TrackingRequest for the URL and executes it through
 * TrackingRequest.sharedHelper with an empty map. It routes 2xx replies to onSuccessResponse and
 * every other status, or any thrown exception, to TrackingRequest.deliverError. onRejected covers
 * a task the thread pool refused, so the listener hears about the request either way.
 */
package com.vallania.sdk.base.network;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.TrackRetryListener;
import com.vallania.sdk.base.common.executor.ChainableRunnable;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestBuilder;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.base.network.volley.toolbox.HttpResponse;
import com.vallania.sdk.track.api.TrackResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class TrackingRunnable implements ChainableRunnable {
    public final Context context;
    public final String url;
    public final TrackRetryListener callback;

    public TrackingRunnable(TrackRetryListener callback, Context context, String url) {
        this.callback = callback;
        this.context = context;
        this.url = url;
    }

    @Override
    public final void onRejected() {
        // The rejection is reported as a VolleyError without a network response, so the listener
        // treats it as an ordinary failure.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> track onErrorResponse error = threadPool rejected");
        TrackingRequest.deliverError(this.callback, new VolleyError("threadPool rejected"));
    }

    @Override
    public final void run() {
        // Any Throwable from building the request, executing it or copying headers falls into the
        // catch below and is delivered as a VolleyError that wraps it.
        try {
            TrackingRequest request = new TrackingRequest(this.context, new RequestBuilder(0, this.url), null);
            HttpResponse response = TrackingRequest.sharedHelper.executeRequest(request, Collections.<String, String>emptyMap());

            // Only values of response.statusCode from 200 to 299 count as success; everything else takes
            // the error path.
            boolean isSuccess = response.statusCode >= 200 && response.statusCode < 300;

            // Example: 204 counts as success and yields a TrackResponse of 204, while 304 or 500
            // take the error path.
            if (isSuccess) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> track onSuccessResponse");
                TrackResponse trackResponse = new TrackResponse(response.statusCode);
                // 成功回调自身抛出的异常只记录日志，不再当作请求失败
                try {
                    // Without this inner catch, an exception from the callback would reach the
                    // outer catch and cause a second, error delivery after the success one.
                    this.callback.onSuccessResponse(trackResponse);
                } catch (Throwable callbackError) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackingRequest] onSuccessResponse callback failed: " + callbackError);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> track onErrorResponse error = status " + response.statusCode);

                Map<String, String> headers = Collections.emptyMap();
                List<HttpHeader> headerList = Collections.unmodifiableList(response.headers);
                if (headerList != null && !headerList.isEmpty()) {
                    // The map is case-insensitive, so "content-type" finds "Content-Type". Entries
                    // with a null or empty name or a null value are skipped, and a repeated name
                    // keeps its last value.
                    headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (HttpHeader header : headerList) {
                        if (!(header == null || TextUtils.isEmpty(header.name) || header.value == null)) {
                            headers.put(header.name, header.value);
                        }
                    }
                }
                // The error response carries an empty body; only response.statusCode and the headers reach
                // the VolleyError.
                NetworkResponse networkResponse = new NetworkResponse(response.statusCode, new byte[0], headers, false);

                TrackingRequest.deliverError(this.callback, new VolleyError(networkResponse));
            }
        } catch (Throwable throwable) {
            // 直连请求失败时，把异常交给错误回调
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "TrackingRequest Hurl direct failed for url: " + url, throwable);
            java.lang.Throwable throwable2 = throwable;
            TrackRetryListener trackRetryListener = this.callback;
            TrackingRequest.deliverError(trackRetryListener, new VolleyError(throwable2));
        }
    }
}
