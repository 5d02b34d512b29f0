/*
 * A DravivanRequest whose network response body is read as text, logged, and parsed into an
 * InlineApiResponse. That response is returned together with cache headers from HttpHeaderParser.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;

/**
 * Request whose response body is parsed into an {@link InlineApiResponse}.
 */
public final class InlineAdRequest extends DravivanRequest {

    public InlineAdRequest(Context context, BaseAdParameter params,
                           DravivanRequest.Listener listener) {
        super(context, params, listener);
    }

    @Override
    public com.vallania.sdk.base.network.volley.Response parseNetworkResponse(com.vallania.sdk.base.network.volley.NetworkResponse response) {
        InlineApiResponse apiResponse;
        try {
            String body =  ResponseBodyReader.readBody(response);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "response = ".concat(body));
            apiResponse = InlineApiResponse.parse(body);
        } catch (Exception e) {
            // An AdLoadError thrown while reading or parsing is returned as is, keeping its own
            // error type. Any other exception is wrapped as an AdLoadError with UNSPECIFIED.
            if (e instanceof AdLoadError) {
                return new com.vallania.sdk.base.network.volley.Response((AdLoadError) e);
            }
            return new com.vallania.sdk.base.network.volley.Response(new AdLoadError(e, AdLoadError.UNSPECIFIED));
        }
        return new com.vallania.sdk.base.network.volley.Response(apiResponse,
                com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }
}
