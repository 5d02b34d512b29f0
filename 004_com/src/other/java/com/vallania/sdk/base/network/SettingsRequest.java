package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestParams;
import com.vallania.sdk.base.common.setting.AdUnitSettingResponseListener;
import com.vallania.sdk.base.common.setting.model.AdUnitSettingResponse;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

/**
 * Requests and parses the ad unit settings.
 */
public final class SettingsRequest extends DravivanRequest<AdUnitSettingResponse> {

    public SettingsRequest(Context context, RequestParams requestParams,
                           AdUnitSettingResponseListener rvListener) {
        super(context, requestParams, rvListener);
    }

    /**
     * Converts the body to text, logs it and parses AdUnitSettingResponse from JSON. Parse
     * failures reach the listener as a DravivanError: an existing one is kept as is, and any other
     * exception is wrapped. A successful result includes cache headers taken from the response.
     */
    @Override
    public final Response<AdUnitSettingResponse> parseNetworkResponse(NetworkResponse networkResponse) {
        AdUnitSettingResponse adTypeSettingResponse = null;
        try {
            String response = ResponseBodyParser.parse(networkResponse);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "response = " + response);
            adTypeSettingResponse = AdUnitSettingResponse.fromJson(response);
        } catch (Exception ex) {
            if (ex instanceof DravivanError) {
                return new Response<>((DravivanError) ex);
            } else {
                return new Response<>(new DravivanError(ex));
            }
        }

        return new Response<>(adTypeSettingResponse, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }
}
