/*
 * Fetches an inline URL. parseNetworkResponse reads the body as a string, logs it, and fills an
 * InlineApiResponse from the JSON field inline_url. The result is returned as a success with cache
 * headers even when the body is empty or is not valid JSON, and in those cases inlineUrl is left
 * unset. Only an exception outside the JSON parsing, such as a failure to read the body, turns
 * into a NetworkError.
 */
package com.vallania.sdk.base.network;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestParams;
import com.vallania.sdk.base.network.volley.NetworkError;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;
import com.vallania.sdk.base.network.volley.Response;

import org.json.JSONObject;

public final class InlineApiRequest extends DravivanRequest<InlineApiResponse> {

    public InlineApiRequest(Context context, RequestParams requestParams, DravivanRequest.Listener listener) {
        super(context, requestParams, listener);
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = ResponseBodyParser.parseString(response);
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(logEvent, "response = " + jsonString);
            InlineApiResponse inlineInstallResponse = new InlineApiResponse();
            // An empty body skips parsing and yields a response whose inlineUrl was never
            // assigned.
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    JSONObject obj = new JSONObject(jsonString);
                    // optString returns an empty string when inline_url is absent.
                    inlineInstallResponse.inlineUrl = obj.optString("inline_url");
                } catch (Exception e) {
                    // Bad JSON is only logged; the request still succeeds.
                    VallaniaLog.log(logEvent,
                            LogFormatter.format("    >> [InlineApiResponse]" + " toResponse Failed: ", e));
                }
            }
            return new Response(inlineInstallResponse, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // A NetworkError is returned as it is, and other exceptions are wrapped in one.
            if (e instanceof NetworkError) {
                return new Response((NetworkError) e);
            } else {
                return new Response(new NetworkError(e));
            }
        }
    }

}
