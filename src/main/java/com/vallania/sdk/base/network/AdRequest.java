/*
 * Builds and parses an ad request. The constructor stores the placement, ad type and request info
 * and turns off response caching. parseNetworkResponse turns the HTTP body into an
 * AdResponseIterator or a NetworkError, and deliverResponse passes a parsed iterator to the
 * listener unless the request was canceled. equals and hashCode both use the placement id,
 * requestInfo and the URL, so requests that agree on all three compare equal and hash alike.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestParams;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;
import com.vallania.sdk.base.network.volley.Response;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public final class AdRequest extends DravivanRequest<AdResponseIterator> {

    public final String placementId;

    public final String adType;

    public final AdType requestInfo;

    public final AdRequestListener listener;
    /**
     * Holds the computed hash, where 0 means not yet computed, so a hash that really comes out as
     * 0 is recomputed on every call.
     */
    public int cachedHashCode = 0;

    public AdRequest(RequestParams requestParams, AdType requestInfo, String placementId, Context context, String adType, AdRequestListener listener) {
        super(context, requestParams, listener);
        this.placementId = placementId;
        this.listener = listener;
        this.requestInfo = requestInfo;
        this.adType = adType;
        // Turned off so the request queue neither stores nor serves cached copies of ad responses.
        setShouldCache(false);
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse response) {
        try {
            // A null response or an HTTP 204 has no body to parse, and it becomes a NetworkError
            // built with code 2.
            if (response != null && response.statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                String jsonString = ResponseBodyParser.parseString(response);
                VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(logEvent, "ad response = " + jsonString);

                JSONObject adResponse = new JSONObject(jsonString);
                int state = adResponse.optInt("state", 0);
                // A top-level state of 1 fails with code 4 even when ad_responses is present; a
                // missing state counts as 0.
                if (state == 1) {
                    return new Response(new NetworkError(4));
                } else if (!adResponse.has("ad_responses")) {
                    String errorMsg = adResponse.optString("msg", "");
                    return new Response(super.parseNetworkError(errorMsg));
                } else {
                    AdResponseIterator adResponseIterator =
                            new AdResponseIterator(adType, adResponse);
                    return new Response(adResponseIterator, HttpHeaderParser.parseCacheHeaders(response));
                }
            } else {
                return new Response(new NetworkError(2));
            }
        } catch (Exception e) {
            if (e instanceof NetworkError) {
                return new Response((NetworkError)e);
            } else {
                return new Response(new NetworkError(e));
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof AdRequest) {
            boolean compare;
            AdRequest another = (AdRequest) obj;

            // Null-aware ordering of placement ids: two nulls give 0 and a single null gives
            // nonzero, so only equal or both-null ids pass.
            int placementIdCompareResult;
            if (placementId != null) {
                if (another.placementId == null) {
                    placementIdCompareResult = 1;
                } else {
                    placementIdCompareResult = placementId.compareTo(another.placementId);
                }
            } else {
                if (another.placementId != null) {
                    placementIdCompareResult = -1;
                } else {
                    placementIdCompareResult = 0;
                }
            }

            // requestInfo is compared by reference, and the two URL strings must be identical.
            compare = placementIdCompareResult == 0 && requestInfo == another.requestInfo && getUrl().compareTo(another.getUrl()) == 0;

            return compare;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        if (cachedHashCode == 0) {
            // Mixes the same three fields that equals compares, with 29 used for a null placement
            // id, so equal requests hash alike.
            int result = placementId == null ? 29 : placementId.hashCode();
            result = result * 31 + requestInfo.hashCode();
            result = result * 31 + getUrl().hashCode();
            cachedHashCode = result;
        }

        return cachedHashCode;
    }


    @Override
    public final void deliverResponse(AdResponseIterator response) {
        // A canceled request drops its result without notifying the listener.
        if (!isCanceled()) {
            listener.onSuccessResponse(response);
        }
    }

}
