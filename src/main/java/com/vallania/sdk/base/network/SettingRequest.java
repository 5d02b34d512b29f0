/*
 * Reads a network response as text, logs it and parses it with AdTypeSettingResponse.fromJson,
 * then returns the result with a cache entry built from the response headers. Any exception from
 * reading or parsing becomes an error Response.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestBuilder;
import com.vallania.sdk.base.common.setting.RequestSettings;
import com.vallania.sdk.base.common.setting.model.AdTypeSettingResponse;
import com.vallania.sdk.base.network.volley.Cache;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

public final class SettingRequest extends DravivanRequest {

    public SettingRequest(Context context,
                   RequestBuilder mParameter,
                   RequestSettings mSettings) {
        super(context, mParameter, mSettings);
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse networkResponse) {
        final AdTypeSettingResponse adTypeSettingResponse;
        try {
            String response = ResponseReader.read(networkResponse);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"response = " + response);
            adTypeSettingResponse = AdTypeSettingResponse.fromJson(response);
        }  catch (Exception ex) {
            // An AdError is passed on unchanged so its code is kept, and any other exception is
            // wrapped in a new AdError.
            if (ex instanceof AdError) {
                return new Response((AdError) ex);
            }
            else {
                return new Response(new AdError(ex));
            }
        }
        // Cache headers are parsed only on the success path, after fromJson returns.
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(networkResponse);
        return new Response(adTypeSettingResponse, entry);
    }
}
