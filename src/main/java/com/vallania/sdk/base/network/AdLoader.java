/*
 * Runs the ad fetch for one placement. The constructor builds the first request: the
 * bidding-result URL when extraParams holds a String sdk_request_id, the plain ad-load URL
 * otherwise. It picks the streaming JsonAdRequest or AdResponseRequest from a settings flag.
 * Repeated calls to loadNext hand out the responses buffered in pendingResponses one at a time,
 * then follow nextUrl with a new request, then report NO_FILL. dispatchRequest sends through host
 * failover, direct OkHttp or the Volley queue, and parseAdResponse turns a direct OkHttp response
 * into an AdResponseIterator or a typed AdLoadError. deliverError converts other Volley errors to
 * AdLoadError before they reach responseListener.
 */
package com.vallania.sdk.base.network;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;

import com.iab.omid.library.zmaticoo.Omid;
import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.HttpStatusMessages;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.bean.RetryConfig;
import com.vallania.sdk.base.network.host.HostFailoverExecutor;
import com.vallania.sdk.base.network.volley.AuthFailureError;
import com.vallania.sdk.base.network.volley.RedirectError;
import com.vallania.sdk.base.network.volley.RequestQueue;
import com.vallania.sdk.base.network.volley.ServerError;
import com.vallania.sdk.base.network.volley.TimeoutError;
import com.vallania.sdk.base.network.volley.VolleyError;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class AdLoader {
    /**
     * Volatile because loadNext replaces it when following nextUrl, and sendRequest replaces it on
     * the Volley queue path.
     */
    public volatile DravivanRequest request;
    public final String placementId;
    /**
     * While this is null, loadNext sends the network request instead of reading buffered
     * responses; none of these methods assigns it.
     */
    public AdResponseIterator pendingResponses;
    public final WeakReference<Context> contextRef;
    /**
     * Set to true by dispatchRequest. loadNext returns at once while it is true, checking it both
     * before and inside the lock.
     */
    public volatile boolean loading;
    public AdResponseCallback responseListener;
    @SuppressWarnings("all")
    public final Map extraParams;
    public final Map customParams;
    public final AdType adUnit;
    public final AdLoadListener listener;
    /**
     * An empty string marks a non-bidding load; a non-empty value is also added as the request_id
     * query parameter.
     */
    public String requestId = "";
    /**
     * Serialises loadNext's check-then-dispatch so that two threads cannot both send a request.
     */
    public final Object lock = new Object();
    /**
     * When true, loadNext reports an UNSPECIFIED "ad loader failed" error instead of loading.
     */
    public volatile boolean failed;
    /**
     * Only while this is true can dispatchRequest use host failover. It is cleared when a nextUrl
     * request is built.
     */
    public boolean isNotBidding;

    @SuppressWarnings("all")
    public AdLoader(final AdType adUnit,
             final String placementId,
             final Context context,
             final String requestId,
             final Map extraParams,
             final Map customParams) {
        this.contextRef = new WeakReference<Context>(context);
        this.adUnit = adUnit;
        this.placementId = placementId;
        this.extraParams = extraParams;
        this.customParams = customParams;
        // extraParams must not be null, because containsKey is called on it directly. A null or
        // non-String sdk_request_id leaves requestId as "".
        if (extraParams.containsKey("sdk_request_id")) {
            try {
                final Object obj = extraParams.get("sdk_request_id");
                this.requestId = obj == null ? "" : obj instanceof String ? (String) obj : "";
            } catch (Exception ignore) {
                this.requestId = "";
            }
        }
        this.listener = new AdLoadListener(this);
        this.loading = false;
        this.failed = false;

        isNotBidding = TextUtils.isEmpty(requestId);

        final String host = CommonConstants.getHost();
        final String buildUrl = CommonConstants.getAdLoadUrl(host);
        // For example, requestId "abc" targets the bidding-result URL for "abc", while "" targets
        // the plain ad-load URL.
        final String url = TextUtils.isEmpty(requestId) ? buildUrl : CommonConstants.getAdBiddingResultUrl(host, requestId);
        final DravivanRequest.Listener adlistener = listener;
        final BaseAdParameter requestParams = buildRequestParams(url, placementId, requestId);
        // useStreamParser == 1 selects JsonAdRequest, which parses with JsonReader. Missing
        // settings or any other value selects AdResponseRequest.
        final DravivanRequest adRequest = SettingsHolder.INSTANCE.response != null && SettingsHolder.INSTANCE.response.useStreamParser == 1
                ? new JsonAdRequest(requestParams, adUnit, context, this.requestId, adlistener)
                : new AdResponseRequest(requestParams, adUnit, placementId, context, this.requestId, adlistener);
        this.request = adRequest;
    }

    public final void loadNext() {
        // Unlocked fast path; the same check is repeated under the lock.
        if (this.loading) {
            return;
        }

        // Early bail on invalid state.
        if (this.failed) {
            deliverError(new AdLoadError(
                    "ad loader failed",
                    AdLoadError.UNSPECIFIED
            ));
            return;
        }

        synchronized (this.lock) {
            if (this.loading) {
                return;
            }
            if (this.pendingResponses == null) {
                // Check before loading ads
                final AdCache adCache = AdCacheHolder.INSTANCE;
                if (adCache.entries.get(placementId) != null) {
                    throw new ClassCastException();
                }

                // If the Context has been collected, dispatchRequest returns without sending and
                // loading stays false.
                dispatchRequest(this.request, contextRef.get());
                return;
            }
            // With three buffered responses, three calls each pass one to onSuccess without any
            // network traffic. The fourth call falls through to nextUrl or to no fill.
            if (this.pendingResponses.hasNext()) {
                AdResponse response;
                // If the iterator throws, onSuccess receives null.
                try {
                    response = this.pendingResponses.iterator.next();
                } catch (Exception e) {
                    response = null;
                }
                if (contextRef.get() != null) {
                    SystemClock.uptimeMillis();
                }
                final AdResponseCallback callback = this.responseListener;
                if (callback != null) {
                    callback.onSuccess(response);
                }
                return;
            }
            // Follow-up page. The params are built with an empty request id, so no request_id
            // query is added, yet the request objects still receive requestId. Clearing
            // isNotBidding keeps this request off host failover.
            if (!TextUtils.isEmpty(this.pendingResponses.nextUrl)) {
                isNotBidding = false;

                final String requestUrl = this.pendingResponses.nextUrl;
                BaseAdParameter requestParams = this.buildRequestParams(requestUrl, placementId, "");

                final DravivanRequest adRequest = SettingsHolder.INSTANCE.response != null && SettingsHolder.INSTANCE.response.useStreamParser == 1
                        ? new JsonAdRequest(requestParams, this.adUnit, contextRef.get(), requestId, this.listener)
                        : new AdResponseRequest(requestParams, this.adUnit, placementId, contextRef.get(), requestId, this.listener);
                this.request = adRequest;
                dispatchRequest(this.request, contextRef.get());
                return;
            }
        }
        // Empty response or at end of available responses: report no fill.
        deliverError(new AdLoadError(AdLoadError.NO_FILL, (CampaignUtils) null));
    }

    /**
     * Returns the request only on the Volley queue path; the failover path, the direct OkHttp path
     * and a null Context return null.
     */
    public final DravivanRequest dispatchRequest(final DravivanRequest request, final Context context) {
        if (context == null) {
            return null;
        }
        // Set before sending, so that a synchronous failure cannot let loadNext send a second
        // request.
        this.loading = true;

        // The failover path ignores the request argument; AdUrlLoader receives this loader and the
        // Context. Anything thrown synchronously is converted by toVolleyError and passed to
        // listener.onErrorResponse.
        if (isNotBidding && SettingsHolder.INSTANCE.isDomainSwitchOpen()) {
            try {
                HostFailoverExecutor.executeWithFailover("/ad", new AdUrlLoader(this, context), new HostErrorListener(this));

            } catch (Throwable tx) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        LogFormatter.format(" >> [AdLoader] fetchAdWithMainHost failed ", tx));
                listener.onErrorResponse(toVolleyError(tx));
            }
            return null;
        }

        // The body is decoded with the platform default charset for logging only.
        String bodies = "<no body>";
        if (request.getBody() != null) {
            bodies = new String(request.getBody());
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.REQUESTED, request.getUrl(), bodies);

        return sendRequest(request, listener);
    }

    /**
     * Volley errors pass through unchanged. For example, an IOException with a null message
     * becomes VolleyError("request failed", tx).
     */
    public static VolleyError toVolleyError(Throwable tx) {
        if (tx instanceof VolleyError) {
            return (VolleyError) tx;
        }
        String message = tx.getMessage() != null ? tx.getMessage() : "request failed";
        return new VolleyError(message, tx);
    }

    /**
     * When isConsentOn() is true, the request goes out directly over OkHttp with the adApi
     * timeouts; AdLoaderResponseParser parses the response and RequestListenerAdapter delivers it.
     * Otherwise the request goes onto the campaign Volley queue.
     */
    public final DravivanRequest sendRequest(final DravivanRequest request, final DravivanRequest.Listener listener) {
        if (SettingsHolder.INSTANCE.isConsentOn()) {
            try {
                //调用okhttp
                final TimeoutConfig config = TimeoutConfig.fromSettings(
                        SettingsHolder.INSTANCE.response.getGlobalConfig().getTimeouts().getAdApi());

                String reqUrl = request.getUrl();
                String method = "POST";
                String body = null;
                if (request.getBody() != null) {
                    body = new String(request.getBody());
                }

                final RetryConfig retryConfig = SettingsHolder.INSTANCE.response.requestRetryConfig;
                if (retryConfig.enabled) {
                    int maxRetries = retryConfig.adRetryMax;
                }

                // Always sent as POST with the request's URL and body text. The timeouts are cast
                // to int.
                OkHttpDirectRequester.sendRequest(reqUrl, method, body, (int) config.connectTimeout, (int) config.readTimeout, (int) config.writeTimeout, 1,
                        new AdLoaderResponseParser(this),
                        new RequestListenerAdapter(this, listener));
            } catch (Throwable t) {
                // Any throwable, including a settings lookup failing, ends up as a listener error
                // rather than propagating.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, LogFormatter.format(" >> [AdLoader] fetchAd OkHttp direct failed ", t));
                listener.onErrorResponse(toVolleyError(t));
            }
            return null;
        } else {
            RequestQueue queue = Networking.getCampaignRequestQueue();
            // Kept so that this.request names the request actually placed on the queue.
            this.request = request;
            queue.add(request);
            return request;
        }
    }

    /**
     * Parses a direct HTTP response into the pending ad responses.
     */
    @SneakyThrows
    public final AdResponseIterator parseAdResponse(Response response) {
        // @SneakyThrows lets the AdLoadError instances escape without a throws clause. Every
        // failure is thrown, never returned.
        int code = response.code();
        // Status 204 gives NO_FILL with status 204. Any other non-2xx status gives UNSPECIFIED
        // with a formatted status message.
        if (code == 204) {
            throw new AdLoadError(code);
        }
        if (code < 200 || code > 299) {
            throw new AdLoadError(code, HttpStatusMessages.format(code, "AdLoader unexpected response code "));
        }
        ResponseBody body = response.body();
        // A length of 0 counts as no fill. OkHttp reports -1 when the length is unknown, so such
        // bodies are still parsed.
        if (body == null || body.contentLength() == 0) {
            throw new AdLoadError(code);
        }
        final String jsonString;
        Charset charset = StandardCharsets.UTF_8;

        //根据服务端返回 类型标头来解析
        MediaType contentType = body.contentType();
        // Uses the charset from the Content-Type header when it names one, otherwise UTF-8.
        if (contentType != null && contentType.charset(null) != null) {
            //如果未指定，则返回utf-8;
            charset = contentType.charset(null);
        }

        if (SettingsHolder.INSTANCE.response != null && SettingsHolder.INSTANCE.response.useStreamParser == 1) {
            // try-with-resources closes the reader, and with it the body stream, whether the block
            // returns or throws.
            try (JsonReader reader = new JsonReader(new InputStreamReader(body.source().inputStream(), charset))) {
                final AdResponseEnvelope envelope;
                try {
                    envelope = AdResponseParser.parseEnvelope(reader, adUnit.adLoadType, requestId);
                } catch (Exception e) {
                    throw new AdLoadError(e, AdLoadError.BAD_BODY);
                }
                // Checks run in a fixed order: code 1008 gives TOO_SHORT, then state 1 gives
                // BLACK_DEVICE, then a missing ad list is handled.
                if (envelope.code == 1008) {
                    throw new AdLoadError(AdLoadError.TOO_SHORT, (CampaignUtils) null);
                }
                if (envelope.state == 1) {
                    throw new AdLoadError(AdLoadError.BLACK_DEVICE, (CampaignUtils) null);
                }
                if (!envelope.hasAdResponses) {
                    final String message = envelope.message;
                    // Only this exact message gives NO_FILL_ERROR_UNIT_ID; any other message, even
                    // "", becomes UNSPECIFIED carrying that text.
                    if ("placement not found or inactive".equals(message)) {
                        throw new AdLoadError(AdLoadError.NO_FILL_ERROR_UNIT_ID, (CampaignUtils) null);
                    }
                    throw new AdLoadError(message, AdLoadError.UNSPECIFIED);
                }
                return new AdResponseIterator(envelope.nextUrl, envelope.adResponses);
            }
        }
        //获取响应体的字节数组
        final byte[] responseBytes = body.bytes();
        jsonString = new String(responseBytes, charset != null ? charset : StandardCharsets.UTF_8);

        final JSONObject json;
        try {
            //对json字符串进行解析封装
            json = new JSONObject(jsonString);
        } catch (Throwable t) {
            throw new AdLoadError(t, AdLoadError.BAD_BODY);
        }

        //根据code错误吗 显示错误
        switch (json.optInt("code", 1)) {
            case 1008:
                throw new AdLoadError(AdLoadError.TOO_SHORT, (CampaignUtils) null);
        }

        //根据ad的load状态显示错误
        switch (json.optInt("state", 0)) {
            case 1:
                throw new AdLoadError(AdLoadError.BLACK_DEVICE, (CampaignUtils) null);
        }

        // The presence of the key is enough; the iterator is built from the whole JSON object.
        if (json.has("ad_responses")) {
            return new AdResponseIterator(json, adUnit, requestId);
        }

        final String message = json.optString("msg", "");

        if ("placement not found or inactive".equals(message)) {
            throw new AdLoadError(AdLoadError.NO_FILL_ERROR_UNIT_ID, (CampaignUtils) null);
        } else {
            throw new AdLoadError(message, AdLoadError.UNSPECIFIED);
        }
    }

    /**
     * With no responseListener the error is dropped. AdLoadError passes through unchanged. A
     * timeout becomes TIME_OUT with networkTimeMs in the message, for example "load failed time
     * out 5000". Server, redirect and auth errors become UNSPECIFIED with their status code.
     * Anything else becomes UNSPECIFIED with its message, or "deliver message empty", and its
     * cause.
     */
    public final void deliverError(final VolleyError error) {
        try {
            final AdResponseCallback errorListener = this.responseListener;
            if (errorListener == null) {
                return;
            }
            if (error instanceof AdLoadError) {
                errorListener.onErrorResponse(error);
                return;
            }

            if (error instanceof TimeoutError) {
                String tip = "load failed time out ";
                AdLoadError adLoadError = new AdLoadError(tip + error.networkTimeMs, AdLoadError.TIME_OUT);
                errorListener.onErrorResponse(adLoadError);
                return;
            }
            if (error instanceof ServerError) {
                String tip = "load failed server error status code ";
                AdLoadError adLoadError = new AdLoadError(tip + error.getStatusCode(), AdLoadError.UNSPECIFIED);
                errorListener.onErrorResponse(adLoadError);
                return;
            }
            if (error instanceof RedirectError) {
                String tip = "load failed redirect error status code ";
                AdLoadError adLoadError = new AdLoadError(tip + error.getStatusCode(), AdLoadError.UNSPECIFIED);
                errorListener.onErrorResponse(adLoadError);
                return;
            }
            if (error instanceof AuthFailureError) {
                String tip = "load failed auth fail status code ";
                AdLoadError adLoadError = new AdLoadError(tip + error.getStatusCode(), AdLoadError.UNSPECIFIED);
                errorListener.onErrorResponse(adLoadError);
                return;
            }
            final String errorMessage =
                    TextUtils.isEmpty(error.getMessage()) ? "deliver message empty" : error.getMessage();
            responseListener.onErrorResponse(new AdLoadError(errorMessage, error.getCause()));
        } catch (final Exception ex) {
            // Exceptions thrown by the listener callbacks are logged here and not rethrown.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, VideoLogFormatter.format(" >> [AdLoader] deliverError failed ", ex));
        }
    }

    /**
     * 拿到网络请求配置一些必要参数
     */
    public final BaseAdParameter buildRequestParams(final String url, final String placementId, final String requestId) {
        //根据url 初始化一个请求参数实列 用于存在请求参数使用
        final BaseAdParameter params = new BaseAdParameter(url);
        //当前广告位id
        params.addBody("pid", Integer.valueOf(placementId));
        // The pid entry above requires placementId to be a decimal integer string, since
        // Integer.valueOf throws NumberFormatException otherwise.
        params.addBody("refresh", Integer.valueOf(0));
        params.addBody("om_version", Omid.getVersion());
        // These reads assume the settings response is loaded, unlike the null-checked request-type
        // choice.
        params.addBody("flow_v", SettingsHolder.INSTANCE.response.adFlowVersion);
        params.addBody("ort", Integer.valueOf(SettingsHolder.INSTANCE.response.ortMode));
        params.addBody("adload_type", Integer.valueOf(adUnit.adLoadType));

        final String appGroupId = SettingsHolder.INSTANCE.response.appGroupId;
        if (!TextUtils.isEmpty(appGroupId)) {
            params.addBody("app_group_id", appGroupId);
        }

        // extraParams is added in one piece after the fixed fields.
        if (this.extraParams != null) {
            params.addBody(this.extraParams);
        }

        // A custom entry is added only if its key is non-null and absent from the body, so fixed
        // fields and extraParams take precedence; a custom "pid" is ignored. Keys must be Strings
        // or the cast throws.
        if (this.customParams != null && !this.customParams.isEmpty()) {
            Map body = params.getBody();
            for (Map.Entry<Object, Object> entry : (Set<Map.Entry<Object, Object>>) this.customParams.entrySet()) {
                final String key = (String) entry.getKey();
                if (key != null && (body == null || !body.containsKey(key))) {
                    params.addBody(key, entry.getValue());
                }
            }
        }

        // Add bidding refer to current request
        if (!TextUtils.isEmpty(requestId)) {
            // Sent as a query parameter, not in the body. loadNext passes "" for follow-up pages,
            // so only the constructor's request carries it.
            params.addQuery("request_id", requestId);
        }

        return params;
    }
}
