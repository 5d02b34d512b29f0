/*
 * Loads ads for one placement. The constructor prepares a POST request: it uses the bid-result URL
 * when a bid result is given and the plain ad-load URL otherwise, and the settings' jsonStreamMode
 * chooses the streaming or the plain request class. Each loadNext call does one of four things: it
 * starts that prepared request, passes the next AdResponse of a batch already received to the
 * callback, chains a new request to the batch's nextUrl, or reports that nothing is left. Requests
 * go out through a host fetch, a direct OkHttp post or the request queue. Failures are mapped to
 * SdkNetworkError codes before they reach the callback.
 */
package com.vallania.sdk.base.network;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;

import com.iab.omid.library.zmaticoo.Omid;
import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.AdRequestConfig;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.NumberFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestBuilder;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.bean.RetryPolicy;
import com.vallania.sdk.base.network.host.HostManager;
import com.vallania.sdk.base.network.volley.AuthFailureError;
import com.vallania.sdk.base.network.volley.RedirectError;
import com.vallania.sdk.base.network.volley.RequestQueue;
import com.vallania.sdk.base.network.volley.ServerError;
import com.vallania.sdk.base.network.volley.TimeoutError;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.flow.config.AdFlowConfig;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class AdLoader {

    /**
     * Its adLoadType is sent in the body as adload_type and is also passed to the streaming
     * response reader.
     */
    public final AdRequestConfig requestConfig;
    /**
     * Held weakly so the loader does not keep the context alive; once it is cleared, startRequest
     * sends nothing and returns null.
     */
    public final WeakReference contextRef;
    public final String placementId;
    /**
     * The constructor calls containsKey on this without a null check, so a non-null map is a
     * precondition even though buildRequestParams tolerates null.
     */
    public final HashMap requestParams;
    /**
     * Merged into the request body only for keys the body does not already hold.
     */
    public final Map extraParams;
    /**
     * Built in the constructor around this loader and handed to every request created here,
     * including the ones that follow nextUrl.
     */
    public final AdLoaderListener adListener;

    /**
     * Guards the check-then-start sequence in loadNext so two threads cannot both start a request.
     */
    public final Object lock = new Object();
    /**
     * Stays empty unless requestParams holds a String under sdk_request_id; it is passed to each
     * request and to the streaming reader.
     */
    public String requestId;
    /**
     * The request loadNext starts while no batch exists; it is replaced when a nextUrl request is
     * built and when dispatchRequest uses the queue.
     */
    public volatile DravivanRequest currentRequest;

    // request started
    public volatile boolean requestStarted;
    // request failed
    public volatile boolean loadFailed;

    /**
     * True only when the constructor got an empty or null bid result; in that mode startRequest
     * may hand off to HostManager instead of sending currentRequest.
     */
    public boolean waterfallMode;

    /**
     * While null, loadNext treats the placement as not yet requested and starts currentRequest.
     */
    public AdResponseBatch responseQueue;

    /**
     * Receives both successes and errors; while it is null, deliverError drops errors silently,
     * and loadNext skips the success call but still returns.
     */
    public ResponseCallback callback;

    public AdLoader(AdRequestConfig requestConfig,
                    String placementId,
                    Context context,
                    String bidResult,
                    HashMap requestParams,
                    Map extraParams) {
        this.requestId = "";
        this.contextRef = new WeakReference(context);

        this.requestConfig = requestConfig;
        this.placementId = placementId;

        this.requestParams = requestParams;
        this.extraParams = extraParams;

        if (this.requestParams.containsKey("sdk_request_id")) {
            Object obj = requestParams.get("sdk_request_id");
            String sdkRequestId;
            try {
                // Only a String value is used; a null value or any other type leaves requestId
                // empty.
                sdkRequestId = obj == null ? "" : (obj instanceof String) ? (String) obj : "";
            } catch (Exception e) {
                sdkRequestId = "";
            }
            this.requestId = sdkRequestId;
        }

        // Created before the request, because both request classes take the listener in their
        // constructors.
        AdLoaderListener adLoaderListener = new AdLoaderListener(this);
        this.adListener = adLoaderListener;

        this.requestStarted = false;
        this.loadFailed = false;

        // An empty bidResult means waterfall mode and the ad-load URL; a non-empty one selects the
        // bidding-result URL built from the same host plus bidResult.
        this.waterfallMode = TextUtils.isEmpty(bidResult);
        String host = CommonConstants.getHost();
        String url = CommonConstants.getAdLoadUrl(host);
        if (!TextUtils.isEmpty(bidResult)) {
            url = CommonConstants.getAdBiddingResultUrl(host, bidResult);
        }

        // The bid result is also passed on, and buildRequestParams adds it as the request_id query
        // parameter.
        RequestBuilder requestBuilder = this.buildRequestParams(url, placementId, bidResult);
        String requestId = this.requestId;

        AdSettings settings = SettingsHolder.settings;
        AdSettings settings1 = settings;
        AdRequestConfig requestConfig1;
        String placementId1;
        DravivanRequest request;
        // jsonStreamMode 1 selects JsonStreamAdRequest, which parses the body with a streaming
        // reader; any other value, or a null config, selects WaterfallAdRequest, which also
        // receives the placement id.
        if (settings.config != null && settings1.config.jsonStreamMode == 1) {
            requestConfig1 = requestConfig;
            request = new JsonStreamAdRequest(requestBuilder, requestConfig1, context, requestId, adLoaderListener);
        } else {
            requestConfig1 = requestConfig;
            placementId1 = placementId;
            request = new WaterfallAdRequest(requestBuilder, requestConfig1,
                    placementId1, context, requestId, adLoaderListener);
        }

        this.currentRequest = request;
    }

    /**
     * A VolleyError is returned as it is; any other throwable is wrapped with its message as
     * cause, and "request failed" is used when that message is null.
     */
    public static VolleyError toVolleyError(Throwable error) {
        if (error instanceof VolleyError) {
            return (VolleyError) error;
        }

        String message = error.getMessage() != null ? error.getMessage() : "request failed";
        return new VolleyError(message, error);
    }

    /**
     * Server messages are matched exactly and case-sensitively; null or empty gives UNSPECIFIED,
     * and unknown text gives SERVER_REJECTED carrying that text, so "quota" becomes
     * SERVER_REJECTED with message "quota".
     */
    public static SdkNetworkError toNetworkError(String responseMessage) {
        String normalizedMessage = responseMessage;
        if (TextUtils.isEmpty(normalizedMessage)) {
            return new SdkNetworkError(SdkNetworkError.UNSPECIFIED);
        }

        if ("placement not found or inactive".equals(normalizedMessage)) {
            return new SdkNetworkError(SdkNetworkError.NO_FILL_ERROR_UNIT_ID);
        }

        if ("no ad found".equals(normalizedMessage)) {
            return new SdkNetworkError(SdkNetworkError.BIDDING_RESULT_NOT_FOUND);
        }

        if ("placement pricingTypeError".equals(normalizedMessage)) {
            return new SdkNetworkError(SdkNetworkError.PLACEMENT_PRICING_TYPE_ERROR);
        }

        if ("app inconsistent with request platform".equals(normalizedMessage)) {
            return new SdkNetworkError(SdkNetworkError.PLATFORM_MISMATCH);
        }

        if ("ipCountLimit".equals(normalizedMessage)) {
            return new SdkNetworkError(SdkNetworkError.IP_COUNT_LIMIT);
        }

        if ("app inconsistent with request bundle".equals(normalizedMessage)) {
            return new SdkNetworkError(SdkNetworkError.BUNDLE_MISMATCH);
        }

        return new SdkNetworkError(normalizedMessage, SdkNetworkError.SERVER_REJECTED);
    }

    /**
     * The cheap unlocked checks run first: a request in flight makes this a no-op, and a failed
     * loader reports an error instead of loading.
     */
    public final void loadNext() {
        // a request is already in flight
        if (requestStarted) {
            return;
        }

        if (loadFailed) {
            deliverError(new SdkNetworkError("ad loader failed",
                    SdkNetworkError.UNSPECIFIED));
            return;
        }

        DravivanRequest request;

        synchronized (lock) {
            // Checked again under the lock because another thread may have started a request
            // between the first check and taking the lock.
            if (requestStarted) {
                return;
            }
            AdResponseBatch responseQueue = this.responseQueue;
            // No batch yet, so the prepared request is started; if the context is gone,
            // startRequest returns null and nothing is sent or reported.
            if (responseQueue == null) {
                AdCache adCache = AdCacheHolder.instance;
                // a cached entry is not of the expected type
                if (adCache.entries.get(this.placementId) != null) {
                    throw new ClassCastException();
                }

                this.startRequest(this.currentRequest, (Context) this.contextRef.get());
                return;
            }

            // Hands out one AdResponse per call from the stored batch; if the iterator throws, the
            // callback receives null instead.
            if (responseQueue.hasNext()) {
                AdResponse nextResponse;
                try {
                    nextResponse = (AdResponse) this.responseQueue.responseIterator.next();
                } catch (Exception e) {
                    nextResponse = null;
                }
                if (this.contextRef.get() != null) {
                    long currentTime = SystemClock.uptimeMillis();
                }

                ResponseCallback callback = this.callback;
                if (callback != null) {
                    callback.onSuccessResponse(nextResponse);
                }
                return;
            }

            // The batch is used up but names a follow-up URL, so a new request is built for it
            // with no bid id; clearing waterfallMode makes startRequest send it directly instead
            // of going through HostManager.
            if (!TextUtils.isEmpty(this.responseQueue.nextUrl)) {
                this.waterfallMode = false;
                RequestBuilder requestBuilder = this.buildRequestParams(this.responseQueue.nextUrl,
                        this.placementId, "");
                String placementId = this.placementId;
                AdRequestConfig requestConfig = this.requestConfig;
                Context context = (Context) this.contextRef.get();
                String requestId = this.requestId;
                AdLoaderListener adListener = this.adListener;

                AdSettings settings = SettingsHolder.settings;
                AdSettings settings1 = settings;

                if (settings.config != null && settings1.config.jsonStreamMode == 1) {
                    request = new JsonStreamAdRequest(requestBuilder, requestConfig, context, requestId, adListener);
                } else {
                    request = new WaterfallAdRequest(requestBuilder, requestConfig, placementId,
                            context, requestId, adListener);
                }

                this.currentRequest = request;
                this.startRequest(this.currentRequest, (Context) this.contextRef.get());
                return;
            }
        }

        // Reached only when a batch exists, has no responses left and has no nextUrl.
        deliverError(new SdkNetworkError("waterfall_exhausted",
                SdkNetworkError.NO_FILL));
    }

    /**
     * Sets requestStarted before sending, which is what makes later loadNext calls return early; a
     * null context returns null and leaves the flag false.
     */
    public final DravivanRequest startRequest(DravivanRequest request, Context context) {
        if (context == null) {
            return null;
        }
        requestStarted = true;

        // In waterfall mode with the main host enabled, the prepared request is not sent here;
        // HostManager fetches "/ad" and its callbacks carry the result, while a throw is reported
        // through adListener as a VolleyError.
        if (waterfallMode && SettingsHolder.settings.isMainHostEnabled()) {
            try {
                HostManager.fetch(
                        "/ad",
                        new HostCallback(this, context),
                        new HostErrorCallback(this));
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        LogFormatter.format(" >> [AdLoader] fetchAdWithMainHost failed ", e));
                adListener.onErrorResponse(toVolleyError(e));
            }
            return null;
        }

        // The body is decoded with the platform default charset only for logging; "<no body>" is
        // logged when getBody returns null.
        String logBody = request.getBody() != null ? new String(request.getBody()) : "<no body>";
        VallaniaLog.log(VallaniaLog.AdLogEvent.REQUESTED, request.getUrl(), logBody);

        return dispatchRequest(request, adListener);
    }

    /**
     * With OkHttp enabled, the request's URL and body are posted directly and results go to the
     * OkHttp callbacks, so null is returned; otherwise the request is queued, stored as
     * currentRequest and returned.
     */
    public final DravivanRequest dispatchRequest(DravivanRequest request, DravivanRequest.Listener listener) {
        AdSettings settings = SettingsHolder.settings;
        if (settings.isOkHttpEnabled()) {
            try {
                // Timeouts come from the network config and are narrowed to int for the post call.
                HttpTimeouts timeouts = HttpTimeouts.from(
                        settings.config.getNetwork().getTimeouts().getAll());
                String url = request.getUrl();
                String jsonBody = request.getBody() != null ? new String(request.getBody()) : null;
                RetryPolicy retryPolicy = settings.config.retryPolicy;
                if (retryPolicy.enabled) {
                    int retryCount = retryPolicy.count;
                }
                PostWithHeaders.post(
                        url, "POST", jsonBody, (int) timeouts.connect, (int) timeouts.read,
                        (int) timeouts.write,
                        1,
                        new OkHttpSuccessCallback(this),
                        new OkHttpErrorCallback(this, listener));
            } catch (Throwable e) {
                // Any throw, including from the config lookups above, reaches the given listener
                // as a VolleyError instead of propagating.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        LogFormatter.format(" >> [AdLoader] fetchAd OkHttp direct failed ", e));
                listener.onErrorResponse(toVolleyError(e));
            }
            return null;
        } else {
            RequestQueue queue = Networking.getCampaignRequestQueue();
            currentRequest = request;
            queue.add(request);
            return request;
        }
    }

    /**
     * Status 204 means no fill and any status outside 2xx is UNSPECIFIED with the code in its
     * message; every error, checked or not, is rethrown unchanged through sneakyThrow.
     */
    public final AdResponseBatch parseAdResponse(Response adResponse) {
        try {
            int responseCode = adResponse.code();
            if (responseCode == 204) {
                throw new SdkNetworkError(responseCode, "http_204",
                        SdkNetworkError.NO_FILL);
            } else if (responseCode >= 200 && responseCode <= 299) {
                ResponseBody body = adResponse.body();
                // OkHttp reports an unknown length as -1, so only a declared zero length, or a
                // missing body, is treated as empty.
                if (body != null && body.contentLength() != 0L) {
                    // charset from the response content type, UTF-8 by default
                    Charset cs = StandardCharsets.UTF_8;
                    MediaType mt = body.contentType();
                    if (mt != null && mt.charset(null) != null) cs = mt.charset(null);

                    AdSettings settings = SettingsHolder.settings;
                    // Uses the same jsonStreamMode switch as request creation, so the parser
                    // matches the request class that was chosen.
                    if (settings.config != null
                            && settings.config.jsonStreamMode == 1) {
                        // stream-parse the body
                        try (JsonReader reader = new JsonReader(
                                new InputStreamReader(body.source().inputStream(), cs))) {
                            ParsedAdResponse parsed;
                            try {
                                parsed = AdResponseReader.read(
                                        reader, this.requestConfig.adLoadType, this.requestId);
                            } catch (Exception e) {
                                throw new SdkNetworkError(e, SdkNetworkError.BAD_BODY);
                            }
                            // Checks run in a fixed order, so a body with code 1008 and state 1
                            // yields TOO_SHORT, not BLACK_DEVICE.
                            if (parsed.code == 1008) {
                                throw new SdkNetworkError(SdkNetworkError.TOO_SHORT);
                            }
                            if (parsed.state == 1) {
                                throw new SdkNetworkError(SdkNetworkError.BLACK_DEVICE);
                            }
                            if (!parsed.hasAds) {
                                throw toNetworkError(parsed.message);
                            }
                            // The try-with-resources closes the reader, and with it the body
                            // stream, after the batch is built or an error is thrown.
                            return new AdResponseBatch(parsed.nextUrl, parsed.adResponses);
                        }
                    } else {
                        String result = new String(body.bytes(), cs);

                        JSONObject json;
                        try {
                            json = new JSONObject(result);
                        } catch (Throwable e) {
                            throw new SdkNetworkError(e, SdkNetworkError.BAD_BODY);
                        }

                        // A missing state defaults to 0 and a missing code to 1, so such a body
                        // passes the first two checks and succeeds only if ad_responses is
                        // present.
                        int state = json.optInt("state", 0);
                        int code = json.optInt("code", 1);
                        if (code == 1008) {
                            throw new SdkNetworkError(SdkNetworkError.TOO_SHORT);
                        } else if (state == 1) {
                            throw new SdkNetworkError(SdkNetworkError.BLACK_DEVICE);
                        } else if (!json.has("ad_responses")) {
                            throw toNetworkError(json.optString("msg", ""));
                        } else {
                            return new AdResponseBatch(json, this.requestConfig, this.requestId);
                        }
                    }
                } else {
                    throw new SdkNetworkError(responseCode, "body_empty",
                            SdkNetworkError.NO_FILL);
                }
            } else {
                throw new SdkNetworkError(responseCode, NumberFormatter.format(responseCode, "AdLoader unexpected response code "),
                        SdkNetworkError.UNSPECIFIED);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * An SdkNetworkError passes through unchanged; timeout, server, redirect and auth errors are
     * rewrapped with a text prefix, so a server error with status 503 becomes "load failed server
     * error status code 503" with code UNSPECIFIED.
     */
    public final void deliverError(VolleyError error) {
        String prefixAuthFail = "load failed auth fail status code ";
        String prefixRedirectError = "load failed redirect error status code ";
        String prefixServerError = "load failed server error status code ";
        String prefixTimeout = "load failed time out ";

        try {
            ResponseCallback callback = this.callback;
            if (callback == null) {
                return;
            }
            if (error instanceof SdkNetworkError) {
                callback.onErrorResponse(error);
            } else if (error instanceof TimeoutError) {
                callback.onErrorResponse(new SdkNetworkError(prefixTimeout + error.networkTimeMs,
                        SdkNetworkError.TIME_OUT));
            } else if (error instanceof ServerError) {
                callback.onErrorResponse(new SdkNetworkError(prefixServerError + error.getStatusCode(),
                        SdkNetworkError.UNSPECIFIED));
            } else if (error instanceof RedirectError) {
                callback.onErrorResponse(new SdkNetworkError(prefixRedirectError + error.getStatusCode(),
                        SdkNetworkError.UNSPECIFIED));
            } else if (error instanceof AuthFailureError) {
                callback.onErrorResponse(new SdkNetworkError(prefixAuthFail + error.getStatusCode(),
                        SdkNetworkError.UNSPECIFIED));
            } else if (error instanceof com.vallania.sdk.base.network.volley.b0) {
                callback.onErrorResponse(new SdkNetworkError(SdkNetworkError.THREAD_POOL_REJECTED));
            } else {
                // look for an UnknownHostException in the first ten causes
                Throwable throwable = error;
                // The walk is capped at ten links so that a cyclic or very long cause chain still
                // ends.
                int i = 10;
                UnknownHostException unknownHostException = null;
                while (throwable != null && i-- > 0) {
                    if (throwable instanceof UnknownHostException) {
                        unknownHostException = (UnknownHostException) throwable;
                        break;
                    }
                    throwable = throwable.getCause();
                }

                if (unknownHostException != null) {
                    // A DNS failure found anywhere in those links gets its own code and keeps the
                    // exception as the cause.
                    this.callback.onErrorResponse(new SdkNetworkError(SdkNetworkError.DNS_UNKNOWN_HOST,
                            unknownHostException.toString(), unknownHostException));
                } else {
                    String message = error.getMessage();
                    // An empty or null message is replaced so the error always carries some text.
                    if (TextUtils.isEmpty(message)) {
                        message = "deliver message empty";
                    }
                    this.callback.onErrorResponse(new SdkNetworkError(SdkNetworkError.UNSPECIFIED,
                            message, error.getCause()));
                }
            }
        } catch (Exception e) {
            // Exceptions thrown by the callback are logged here and not rethrown to the caller.
            com.vallania.sdk.base.common.logging.VallaniaLog.log(
                    com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    ErrorFormatter.format(" >> [AdLoader] deliverError failed ", e));
        }
    }

    /**
     * Fixed fields go in first, then every entry of requestParams, then only extra entries whose
     * keys are still absent. placementId must be a decimal integer string ("123" becomes 123), or
     * Integer.valueOf throws; settings.config must be non-null.
     */
    public final RequestBuilder buildRequestParams(String url, String placementId, String bidId) {
        RequestBuilder builder = new RequestBuilder(url);
        builder.addBody("pid", Integer.valueOf(placementId));
        builder.addBody("refresh", 0);
        builder.addBody("om_version", Omid.getVersion());
        builder.addBody("flow_v", AdFlowConfig.getInstance().getActiveFlowVersion());
        AdSettings settings = SettingsHolder.settings;
        builder.addBody("ort", settings.config.orderType);
        builder.addBody("adload_type", this.requestConfig.adLoadType);
        String appGroupId = settings.config.appGroupId;
        if (!TextUtils.isEmpty(appGroupId)) {
            builder.addBody("app_group_id", appGroupId);
        }

        HashMap requestParams = this.requestParams;
        if (requestParams != null) {
            builder.addBody(requestParams);
        }
        Map extraParams = this.extraParams;
        if (extraParams != null && !extraParams.isEmpty()) {
            Map body = builder.getBody();
            Iterator iterator = this.extraParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                // extra params never override values already in the body
                if (key != null && (body == null || !body.containsKey(key))) {
                    builder.addBody(key, entry.getValue());
                }
            }
        }

        if (!TextUtils.isEmpty(bidId)) {
            // The bid id goes into the URL query, not the body, and is skipped when empty.
            builder.addQuery("request_id", bidId);
        }

        return builder;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as an unchecked type, so the compiler accepts rethrowing
        // checked exceptions; the return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
