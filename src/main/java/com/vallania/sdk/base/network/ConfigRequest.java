/*
 * Reads a network response as text, logs it and parses it with AdConfig.fromJson, returning the
 * config together with a cache entry built from the response headers, or an error Response if
 * reading or parsing throws.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.CommonParameter;
import com.vallania.sdk.base.common.setting.AppSettingResponseListener;
import com.vallania.sdk.base.network.volley.Cache;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

public final class ConfigRequest extends DravivanRequest {

    public ConfigRequest(Context context,
                  CommonParameter mParameter,
                  AppSettingResponseListener mSettings) {
        super(context, mParameter, mSettings);
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse networkResponse) {
        final AdConfig adConfig;
        try {
            String response = ResponseReader.read(networkResponse);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"response = " + response);
            adConfig = AdConfig.fromJson(response);
        }  catch (Exception ex) {
            // An AdError is returned as it is, and any other exception is wrapped in a new
            // AdError.
            if (ex instanceof AdError) {
                return new Response((AdError) ex);
            }
            else {
                return new Response(new AdError(ex));
            }
        }
        // Reached only when parsing succeeded.
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(networkResponse);
        return new Response(adConfig, entry);
    }
}
