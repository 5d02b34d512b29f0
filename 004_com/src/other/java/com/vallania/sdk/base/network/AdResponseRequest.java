/*
 * Turns a network response into an AdUnitSettingResponse, using the load type taken from the
 * request's own body parameters, and pairs the result with a cache entry built from the response
 * headers. Any exception from reading or parsing becomes an error Response instead of being
 * thrown.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.CommonParameter;
import com.vallania.sdk.base.common.paramter.RequestParameter;
import com.vallania.sdk.base.common.setting.AdLoadSettings;
import com.vallania.sdk.base.common.setting.model.AdUnitSettingResponse;
import com.vallania.sdk.base.network.volley.Cache;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

public final class AdResponseRequest extends DravivanRequest {

    public AdResponseRequest(Context context,
                      CommonParameter mParameter,
                      AdLoadSettings mSettings) {
        super(context, mParameter, mSettings);
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse networkResponse) {
        final AdUnitSettingResponse adSettingResponse;
        try {
            String response = ResponseReader.read(networkResponse);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"response = " + response);
            // Stays -1 when there is no parameter object, the key is missing, or the value is not
            // an Integer (a Long or the String "3", for example), and -1 is then passed to
            // fromJson.
            int adLoadType = -1;
            final RequestParameter mParameter = this.mParameter;
            if (mParameter != null) {
                try {
                    Object adLoadType_ = mParameter.getBody().get("ad_load_type");
                    if ((adLoadType_) instanceof Integer) {
                        adLoadType = ((Integer) adLoadType_);
                    }
                } catch (Exception ignored) {
                    // 读取失败时保持 -1
                }
            }
            adSettingResponse = AdUnitSettingResponse.fromJson(adLoadType, response);
        } catch (Exception ex) {
            // An AdError keeps its own code, and other exceptions are wrapped, so the error path
            // always carries an AdError.
            if (ex instanceof AdError) {
                return new Response((AdError) ex);
            }
            else {
                return new Response(new AdError(ex));
            }
        }
        // Cache headers are parsed only after a successful parse.
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(networkResponse);
        return new Response(adSettingResponse, entry);
    }
}
