/*
 * A DravivanRequest for tracking events that turns off caching, takes its retry policy from the
 * global trackApi timeouts, and sends only a User-Agent header taken from device metadata. A 2xx
 * response becomes a TrackResponse together with the parsed cache headers, and any other status
 * becomes a VolleyError result. A static helper hands errors to a TrackRetryListener and logs
 * anything that the listener throws.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.TrackRetryListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.paramter.RequestBuilder;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.network.volley.Cache;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;
import com.vallania.sdk.track.api.TrackResponse;

import java.util.HashMap;
import java.util.Map;

public final class TrackingRequest extends DravivanRequest {
    /**
     * A single HurlStack instance held in a static field and shared by every user of this class.
     */
    public static final com.vallania.sdk.base.network.volley.toolbox.HurlStack sharedHelper = new com.vallania.sdk.base.network.volley.toolbox.HurlStack();

    public TrackingRequest(Context context, RequestBuilder requestBuilder, TrackingErrorListener listener) {
        super(context, requestBuilder, listener);
        // Tracking events should not be cached
        setShouldCache(false);
        
        // The timeouts are read when each request is built, so a new request picks up the current
        // trackApi values.
        setRetryPolicy(new com.vallania.sdk.base.network.volley.DefaultRetryPolicy(SettingsHolder.Holder.INSTANCE.response.getGlobalConfig().getTimeouts().trackApi));
    }

    @Override
    public final Map getHeaders() {
        Map hashMap = new HashMap();
        hashMap.put("User-Agent", MetadataHolder.INSTANCE.deviceInfo.userAgent);
        return hashMap;
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse networkResponse) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "parseNetworkResponse, statusCode = " + networkResponse.statusCode);

        // For example, 204 passes, while 302 or 404 produces an error result.
        if (networkResponse.statusCode < 200 || networkResponse.statusCode >= 300) {
            return new Response(new VolleyError("request response.statusCode = " + networkResponse.statusCode));
        }

        TrackResponse trackResponse = new TrackResponse(networkResponse);
        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(networkResponse);

        return new Response(trackResponse, cacheEntry);
    }

    /**
     * Anything the listener throws is logged here and does not reach the caller.
     */
    public static void deliverError(TrackRetryListener listener, VolleyError error) {
        try {
            listener.onErrorResponse(error);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [TrackingRequest] onErrorResponse callback failed: ", e));
        }
    }
}
