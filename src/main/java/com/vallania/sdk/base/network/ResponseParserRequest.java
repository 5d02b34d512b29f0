/*
 * Parses the reply to an app settings request into an AppSettingResponse. The body is read, logged
 * and parsed inside one try block, so a read or parse failure becomes an error Response rather
 * than an exception. A successful result carries the cache metadata that parseCacheHeaders builds
 * from the reply.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.common.setting.AppSettingResponseListener;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

public final class ResponseParserRequest extends DravivanRequest {
    public ResponseParserRequest(Context context, BaseAdParameter parameter, AppSettingResponseListener listener) {
        super(context, parameter, listener);
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse networkResponse) {
        AppSettingResponse response;
        try {
            String responseBody = ResponseBodyReader.read(networkResponse);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "response = ".concat(responseBody));
            response = AppSettingResponse.parse(responseBody);
        } catch (Exception e) {
            // An existing AdLoadError keeps its reason; other exceptions map to UNSPECIFIED.
            AdLoadError exception = e instanceof AdLoadError ? (AdLoadError) e : new AdLoadError(e, AdLoadError.UNSPECIFIED);
            return new Response(exception);
        }
        return new Response(response, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }
}
