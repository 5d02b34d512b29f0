/*
 * Parses the reply to an ad-type settings request into an AdSettingModel, with the same read, log
 * and parse sequence as the other settings requests. Every exception raised on the way becomes an
 * error Response, and a successful result carries the cache metadata from parseCacheHeaders.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.common.setting.AdTypeSettingVolleyListener;
import com.vallania.sdk.base.common.setting.model.AdSettingModel;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

public final class SettingsRequest extends DravivanRequest {
    public SettingsRequest(Context context, BaseAdParameter parameter, AdTypeSettingVolleyListener listener) {
        super(context, parameter, listener);
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse networkResponse) {
        AdSettingModel response;
        try {
            String responseBody = ResponseBodyReader.read(networkResponse);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "response = ".concat(responseBody));
            response = AdSettingModel.parse(responseBody);
        } catch (Exception e) {
            // An AdLoadError keeps its reason, and anything else is wrapped as UNSPECIFIED, so the
            // listener always receives an AdLoadError.
            AdLoadError exception = e instanceof AdLoadError ? (AdLoadError) e : new AdLoadError(e, AdLoadError.UNSPECIFIED);
            return new Response(exception);
        }
        return new Response(response, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }
}
