/*
 * Sends an ad request and turns the reply into either an AdResponseIterator or an AdLoadError.
 * parseNetworkResponse screens out missing and 204 replies, checks the body's code and state
 * fields, and then builds the iterator from "ad_responses". deliverResponse hands the iterator to
 * the listener unless the request was cancelled. equals and hashCode identify a request by cache
 * key, ad type object and URL, and response caching is switched off in the constructor.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

public final class AdResponseRequest extends DravivanRequest {
    public final String cacheKey;
    public final AdType requestParams;
    public final String loadSessionId;
    /**
     * Memoised hashCode; 0 means not yet computed.
     */
    public int cachedHash = 0;
    public final DravivanRequest.Listener listener;

    public AdResponseRequest(BaseAdParameter parameter, AdType requestParams, String cacheKey, Context context, String loadSessionId, DravivanRequest.Listener listener) {
        super(context, parameter, listener);
        this.cacheKey = cacheKey;
        this.listener = listener;
        this.requestParams = requestParams;
        this.loadSessionId = loadSessionId;
        setShouldCache(false);
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse networkResponse) {
        if (networkResponse == null) {
            AdLoadError adLoadError = new AdLoadError(AdLoadError.NO_FILL, (CampaignUtils) null);
            return new Response(adLoadError);
        } else if (networkResponse.statusCode == 204) {
            AdLoadError error = new AdLoadError(networkResponse);
            return new Response(error);
        } else {
            try {
                String responseBody = ResponseBodyReader.read(networkResponse);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ad response = ".concat(responseBody));
                JSONObject jsonObject = new JSONObject(responseBody);
                // Missing state or code fields default to 0, which passes both checks below. Code
                // 1008 is tested first, so a body with code 1008 and state 1 yields TOO_SHORT, not
                // BLACK_DEVICE.
                int state = jsonObject.optInt("state", 0);
                int code = jsonObject.optInt("code", 0);
                if (code == 1008) {
                    AdLoadError error2 = new AdLoadError(AdLoadError.TOO_SHORT, (CampaignUtils) null);
                    return new Response(error2);
                }
                if (state == 1) {
                    AdLoadError error3 = new AdLoadError(AdLoadError.BLACK_DEVICE, (CampaignUtils) null);
                    return new Response(error3);
                }
                if (jsonObject.has("ad_responses")) {
                    // AdResponseIterator throws AdLoadError when no entry survives, and the catch
                    // below passes that error on unchanged.
                    AdResponseIterator responses = new AdResponseIterator(jsonObject, this.requestParams, this.loadSessionId);
                    return new Response(responses, HttpHeaderParser.parseCacheHeaders(networkResponse));
                }
                // Without "ad_responses", the body's "msg" text, or "" when it is absent, becomes
                // the error.
                AdLoadError error4 = parseNetworkError(jsonObject.optString("msg", ""));
                return new Response(error4);
            } catch (Exception e) {
                // Malformed JSON and every other failure that is not an AdLoadError is reported as
                // BAD_BODY.
                AdLoadError ex = e instanceof AdLoadError ? (AdLoadError) e : new AdLoadError(e, AdLoadError.BAD_BODY);
                return new Response(ex);
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof AdResponseRequest)) {
            return false;
        }
        AdResponseRequest other = (AdResponseRequest) obj;
        // Cache keys are compared null-safely: two null keys match, and a null key never matches a
        // non-null one. requestParams is compared by reference.
        int keyCompare = 0;
        if (this.cacheKey != null) {
            keyCompare = other.cacheKey == null ? 1 : this.cacheKey.compareTo(other.cacheKey);
        } else if (other.cacheKey != null) {
            keyCompare = -1;
        }
        return keyCompare == 0 && this.requestParams == other.requestParams && getUrl().compareTo(other.getUrl()) == 0;
    }

    @Override
    public final int hashCode() {
        if (this.cachedHash == 0) {
            // Example with a null cacheKey: the seed is 29, so the result is (899 + paramsHash) *
            // 31 + urlHash, and int overflow wraps silently. If the result itself is 0, it is
            // recomputed on each call.
            this.cachedHash = ((((this.cacheKey != null ? this.cacheKey.hashCode() : 29) * 31) + this.requestParams.hashCode()) * 31) + getUrl().hashCode();
        }
        return this.cachedHash;
    }

    @Override
    public final void deliverResponse(Object response) {
        AdResponseIterator adResponseIterator = (AdResponseIterator) response;
        if (!isCanceled()) {
            this.listener.onSuccessResponse(adResponseIterator);
        }
    }
}
