package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestParams;
import com.vallania.sdk.base.common.setting.AdTypeSettingListener;
import com.vallania.sdk.base.common.setting.model.AdTypeSettingResponse;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

/**
 * Requests and parses the ad type settings.
 */
public final class AdRequest extends DravivanRequest<AdTypeSettingResponse> {

    public AdRequest(Context context, RequestParams requestParams,
                     AdTypeSettingListener rvListener) {
        super(context, requestParams, rvListener);
    }


    /**
     * Converts the body to text, logs it and parses AdTypeSettingResponse from JSON. A
     * DravivanError thrown while parsing is passed on unchanged. Any other exception is wrapped, so
     * the listener always gets a DravivanError on failure. A success carries the parsed cache
     * headers.
     */
    @Override
    public final Response<AdTypeSettingResponse> parseNetworkResponse(NetworkResponse networkResponse) {
        AdTypeSettingResponse adTypeSettingResponse = null;
        try {
            String response = ResponseBodyParser.parse(networkResponse);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "response = " + response);
            adTypeSettingResponse = AdTypeSettingResponse.fromJson(response);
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
