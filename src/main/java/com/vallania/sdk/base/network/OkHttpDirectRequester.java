package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.setting.SettingsHolder;

import java.io.IOException;
import java.util.Collections;

/**
 * Shared OkHttp transport for direct network calls.
 *
 * <p>A lazily created shared base client holds the connection pool, protocol list and event
 * listener. Each request derives a per-call client from it that only applies its own positive
 * timeouts. The executor is selected by the caller-supplied {@code threadMode}.
 */
public abstract class OkHttpDirectRequester {

    /** JSON body media type used for all POST requests. Built once, reused. */
    public static final okhttp3.MediaType JSON_MEDIA_TYPE =
            okhttp3.MediaType.parse("application/json; charset=utf-8");


    /**
     * Lazily-created shared base client (double-checked locking on this class).
     */
    public static volatile okhttp3.OkHttpClient baseClient;

    /**
     * Base-client builder: configures the event listener, the protocol list and the connection
     * pool sized from server settings.
     */
    public static okhttp3.OkHttpClient createBaseClient() {
        // Settings are read only while the client is built. Later settings changes do not reach
        // the pool or protocols of an existing base client.
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        // Per-host event listener for every call.
        builder.eventListenerFactory(OkHttpDirectRequester::resolveProxy);

        // Restrict the protocol list unless the server setting selects 1.
        if (SettingsHolder.INSTANCE.response.httpProtocol != 1) {
            // With no settings loaded, the read above throws before the pool step. sendRequest
            // catches it and leaves baseClient null, so the next call tries again.
            builder.protocols(Collections.singletonList(okhttp3.Protocol.HTTP_1_1));
        }

        // Connection pool sized from server settings; out-of-range values use the defaults.
        try {
            // Defaults are 5 idle connections and 300 s keep-alive. A setting outside 1..100 or
            // 10..900 keeps the default. For example, maxIdle 0 or 150 gives 5, and 20 gives 20.
            int maxIdle = 5;
            int keepAliveSeconds = 300; // 5 min default keep-alive
            if (SettingsHolder.INSTANCE.response != null) {
                int mi = SettingsHolder.INSTANCE.response.okhttpPoolMaxIdle;
                if (mi >= 1 && mi <= 100) maxIdle = mi;
            }
            if (SettingsHolder.INSTANCE.response != null) {
                int ka = SettingsHolder.INSTANCE.response.okhttpPoolKeepAliveSec;
                if (ka >= 10 && ka <= 900) keepAliveSeconds = ka;
            }

            okhttp3.ConnectionPool pool = new okhttp3.ConnectionPool(
                    maxIdle, keepAliveSeconds, java.util.concurrent.TimeUnit.SECONDS);
            // If building the pool throws, the builder keeps its own pool and the client is still
            // built.
            builder.connectionPool(pool);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "OkHttpDirectRequester ConnectionPool applied: maxIdle=" + maxIdle
                            + ", keepAlive=" + keepAliveSeconds + "s");
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "OkHttpDirectRequester failed to apply ConnectionPool, fallback to default", t);
            // Graceful degrade: continue with default OkHttp pool.
        }

        return builder.build();
    }

    /**
     * Sends a request. URL / method / body / per-request timeouts / thread mode come from the
     * arguments; the connection pool, protocols and event listener live on the base client.
     *
     * <p>Timeout resolution: positive per-request timeouts take precedence; otherwise the
     * base-client values are inherited.
     *
     * @param parser      transport-appropriate response mapper.
     * @param callback    typed success/error callback.
     * @return the created call, or {@code null} when the base client is unavailable or the URL
     *         is invalid.
     */
    public static okhttp3.Call sendRequest(
            String url,
            String method,
            String body,
            int connectTimeoutMs,
            int readTimeoutMs,
            int writeTimeoutMs,
            int threadMode,
            ResponseParser parser,
            BidCallback callback) {

        // Lazy base-client init (double-checked). Guarded so a factory failure does not
        // propagate out of sendRequest.
        if (baseClient == null) {
            // The volatile field lets the unlocked first read see a fully built client. The second
            // check under the lock stops two threads from each building one.
            synchronized (OkHttpDirectRequester.class) {
                if (baseClient == null) {
                    try {
                        // A failure leaves baseClient null, so a later call tries to build it
                        // again.
                        baseClient = createBaseClient();
                    } catch (Throwable t) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                "OkHttpDirectRequester getBaseClient failed", t);
                    }
                }
            }
        }

        // Defensive guard: base client unavailable (unexpected factory error) → fail fast rather than NPE.
        okhttp3.OkHttpClient base = baseClient;
        if (base == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "OkHttpDirectRequester baseClient unavailable, fail fast");
            IOException err = new IOException("OkHttp baseClient unavailable");
            // The error is delivered on the caller's thread before null is returned. An exception
            // from the callback is logged, not rethrown.
            try { callback.onError(err); } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        "OkHttpDirectRequester onError callback threw", t);
            }
            return null;
        }

        // Per-request client derived from the shared base client. Apply only the positive
        // per-request timeout overrides; everything else is inherited from the base client.
        okhttp3.OkHttpClient.Builder reqBuilder = base.newBuilder();
        // A zero or negative timeout, such as the 0 from a null TimeoutConfig, keeps the base
        // client's value.
        if (connectTimeoutMs > 0) {
            reqBuilder.connectTimeout(connectTimeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        if (readTimeoutMs > 0) {
            reqBuilder.readTimeout(readTimeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        if (writeTimeoutMs > 0) {
            reqBuilder.writeTimeout(writeTimeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        okhttp3.OkHttpClient client = reqBuilder.build();

        // Build the OkHttp request.
        okhttp3.Request.Builder okReqBuilder;
        try {
            okReqBuilder =
                    new okhttp3.Request.Builder()
                            .url(url);
        } catch (IllegalArgumentException e) {
            IOException err = new IOException("OkHttp request url invalid", e);
            try { callback.onError(err); } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        "OkHttpDirectRequester onError callback threw", t);
            }
            return null;
        }
        // The user agent is read on every request, so a changed value applies to the next call.
        okReqBuilder.header("User-Agent", MetadataHolder.INSTANCE.metadata.userAgent);

        // The method is compared ignoring case. Any other method, including null, is sent as GET
        // and the body is dropped.
        if ("POST".equalsIgnoreCase(method)) {
            // A null body is sent as an empty body with the JSON media type.
            String reqBody = body != null ? body : "";
            okhttp3.RequestBody requestBody =
                    okhttp3.RequestBody.create(JSON_MEDIA_TYPE, reqBody);
            okReqBuilder.method("POST", requestBody);
        } else {
            // GET — no body.
            okReqBuilder.method("GET", null);
        }

        final okhttp3.OkHttpClient fClient = client;
        final okhttp3.Request fRequest = okReqBuilder.build();
        final ResponseParser fParser = parser;
        final BidCallback fCallback = callback;

        // The call is only created here. It runs only when the worker is executed.
        okhttp3.Call newCall =
                fClient.newCall(fRequest);

        // Worker that executes the call and dispatches the result.
        DirectRequestTask worker =
                new DirectRequestTask(fParser, fCallback, newCall);

        // Stays false for an unknown executor index or a throwing submit. The IO executor reports
        // acceptance through its return value.
        boolean submitted = false;
        try {
            switch (CampaignUtils.toExecutorIndex(threadMode)) {
                case 0:
                    ThreadPoolManager.executeCoreReq(worker);
                    submitted = true;
                    break;
                case 1:
                    ThreadPoolManager.executeTracker(worker);
                    submitted = true;
                    break;
                case 2:
                    submitted = ThreadPoolManager.executeIO(worker);
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "OkHttpDirectRequester submit to MatExecutor failed", t);
        }

        // The error reaches the callback on the caller's thread, and the call is still returned
        // even though it never ran.
        if (!submitted) {
            // Not submitted to any executor — report to callback.onError.
            IOException err = new IOException("threadPool not available");
            try {
                fCallback.onError(err);
            } catch (Throwable cbErr) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        "OkHttpDirectRequester onError callback threw", cbErr);
            }
        }
        return newCall;
    }

    /**
     * Sends a POST request with timeouts taken from {@code timeouts}.
     *
     * <p>Timeout resolution: positive per-request timeouts take precedence; otherwise the
     * base-client values are inherited.
     *
     * @param parser   transport-appropriate response mapper.
     * @param callback typed success/error callback.
     */
    public static okhttp3.Call sendRequestWithTimeouts(
            String url,
            String body,
            TimeoutConfig timeouts,
            int threadMode,
            ResponseParser parser,
            BidCallback callback) {

        // A null config leaves all three at 0, so every timeout comes from the base client.
        int connectMs = 0;
        int readMs = 0;
        int writeMs = 0;
        if (timeouts != null) {
            // Values are passed on as milliseconds. Zero or negative means the base-client value
            // is inherited.
            connectMs = (int) timeouts.connectTimeout;
            readMs = (int) timeouts.readTimeout;
            writeMs = (int) timeouts.writeTimeout;
        }
        return sendRequest(url, "POST", body, connectMs, readMs, writeMs, threadMode, parser, callback);
    }

    /**
     * Sends a GET tracking request with thread mode 2; a non-2xx response code is reported as
     * an error.
     *
     * @param url      fully-rendered tracking URL.
     * @param timeouts transport-layer timeout config; may be {@code null}.
     * @param listener success/error callback.
     */
    public static void sendTrackingGet(
            String url,
            TimeoutConfig timeouts,
            TrackingResponseListener listener) {
        // The returned call is discarded, so the caller cannot cancel a tracking request.
        sendRequest(
                url,
                "GET",
                /* body = */ null,
                /* connectTimeoutMs = */ timeouts != null ? (int) timeouts.connectTimeout : 0,
                /* readTimeoutMs = */    timeouts != null ? (int) timeouts.readTimeout : 0,
                /* writeTimeoutMs = */   timeouts != null ? (int) timeouts.writeTimeout : 0,
                /* threadMode = */       2,
                response -> validateResponseCode("TrackingRequest", response),
                new TrackingCallback(listener));
    }

    /**
     * Sends a POST request with thread mode 3 and reports the 2xx response code, or the
     * error, to {@code listener}.
     *
     * @param url        fully-qualified target URL.
     * @param body       request body; may be {@code null} for empty body.
     * @param timeouts   transport-layer timeout config; may be {@code null}.
     * @param methodName label used in error messages.
     * @param listener   success/error listener.
     */
    public static void sendWithBodyCallback(
            String url,
            String body,
            TimeoutConfig timeouts,
            String methodName,
            IntegerListener listener) {
        // Thread mode 3 is used. On success the listener gets the 2xx code through TaggedCallback.
        sendRequestWithTimeouts(
                url,
                body,
                timeouts,
                3,
                response -> requireSuccessCode(methodName, response),
                new TaggedCallback(listener, methodName));
    }

    /**
     * Executes the supplied call synchronously, invokes the {@link ResponseParser} on the
     * response, and dispatches the typed success/error to the supplied {@link BidCallback}
     * unless the call was cancelled.
     */
    public static void dispatchResponse(
            ResponseParser parser,
            BidCallback callback,
            okhttp3.Call newCall) {
        // Runs on the worker thread. The response is closed when parse returns and before any
        // callback runs, so the parser must read everything it needs inside parse.
        final Object result;
        try {
            try (okhttp3.Response response = newCall.execute()) {
                result = parser.parse(response);
            }
            // Only report success when the call was not cancelled.
            if (!newCall.isCanceled()) {
                try {
                    callback.onSuccess(result);
                } catch (Throwable cbErr) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                            "OkHttpDirectRequester onSuccess callback threw", cbErr);
                }
            }
        } catch (Throwable t) {
            // AdLoadError and IOException are expected failures and are not logged here. Anything
            // else is logged and still reported.
            if (!(t instanceof AdLoadError) && !(t instanceof IOException)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        "OkHttpDirectRequester unexpected error during request/parse", t);
            }
            // Uses the same check as the success path, so a call skipped there gets no error
            // callback either.
            if (!newCall.isCanceled()) {
                try {
                    callback.onError(t);
                } catch (Throwable cbErr) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                            "OkHttpDirectRequester onError callback threw", cbErr);
                }
            }
        }
    }

    /**
     * Builds a human-readable error description from the throwable's message, its cause, or
     * the method name.
     */
    public static String describeError(String methodName, Throwable t) {
        // Order: the throwable's own message, then the direct cause only, then a fallback. For
        // example, an IOException with no message caused by SocketTimeoutException("timeout")
        // gives "SocketTimeoutException: timeout".
        String msg = t.getMessage();
        if (msg != null && !msg.isEmpty()) {
            return msg;
        }
        Throwable cause = t.getCause();
        if (cause != null) {
            String causeMsg = cause.getMessage();
            if (causeMsg != null && !causeMsg.isEmpty()) {
                return cause.getClass().getSimpleName() + ": " + causeMsg;
            }
            return cause.getClass().getSimpleName();
        }
        return methodName + " request failed";
    }

    /**
     * Validates the response code is in {@code [200, 299]} and returns it. Throws
     * {@link IOException} with a caller-tagged message for non-2xx responses.
     *
     * @param methodName  caller label for the error message.
     * @param response    HTTP response to inspect.
     * @return the response code in {@code [200, 299]}.
     * @throws IOException if the response code is outside the 2xx range.
     */
    public static Integer requireSuccessCode(String methodName, okhttp3.Response response) throws IOException {
        // Bounds are inclusive: 200 and 299 pass, 199 and 300 throw. The IOException reaches
        // callback.onError through dispatchResponse.
        int code = response.code();
        if (code < 200 || code > 299) {
            throw new IOException(methodName + " unexpected response code " + code);
        }
        return code;
    }

    /**
     * Validates a 2xx response code. Throws {@link IOException} for any non-2xx code.
     *
     * @param methodName tag used in the error message (e.g. "TrackingRequest")
     * @param response   HTTP response
     * @return the numeric status code (for {@link BidCallback#onSuccess})
     * @throws IOException if status code is not 2xx
     */
    public static Integer validateResponseCode(String methodName, okhttp3.Response response) throws IOException {
        // Same bounds as requireSuccessCode. For example, 204 returns 204 and 304 throws.
        final int code = response.code();
        if (code < 200 || code > 299) {
            throw new IOException(methodName + " unexpected response code " + code);
        }
        return code;
    }

    /**
     * Event listener for the call's request host; falls back to the default listener on failure.
     */
    public static okhttp3.EventListener resolveProxy(okhttp3.Call chain) {
        try {
            // Any failure here, including a cast failure, returns the default listener so the call
            // still proceeds.
            String host = chain.request().url().host();
            return NetworkMonitorHolder.getInstance().createEventListener(host);
        } catch (Exception e) {
            return okhttp3.EventListener.NONE;
        }
    }

}
