/*
 * Turns the reply to an ad-unit configuration request into an AdUnitSetting, using the ad load
 * type from the request body to steer parsing. parseNetworkResponse reads and logs the body, then
 * hands it with getAdType()'s result to AdUnitSetting.parse. Any failure comes back as an error
 * Response instead of being thrown.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.common.paramter.RequestBuilder;
import com.vallania.sdk.base.common.setting.AdUnitSettingVolleyListener;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

public final class AdConfigRequest extends DravivanRequest {
    public AdConfigRequest(Context context, BaseAdParameter parameter, AdUnitSettingVolleyListener listener) {
        super(context, parameter, listener);
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse networkResponse) {
        AdUnitSetting response;
        try {
            String responseBody = ResponseBodyReader.read(networkResponse);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "response = ".concat(responseBody));
            response = AdUnitSetting.parse(getAdType(), responseBody);
        } catch (Exception e) {
            // An AdLoadError raised while reading or parsing keeps its own reason, while any other
            // exception is wrapped with reason UNSPECIFIED, so the listener sees only one error
            // type.
            AdLoadError exception = e instanceof AdLoadError ? (AdLoadError) e : new AdLoadError(e, AdLoadError.UNSPECIFIED);
            return new Response(exception);
        }
        return new Response(response, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    /**
     * Yields -1 in four cases: there is no parameter, "ad_load_type" is absent, getBody throws, or
     * the value is not an Integer. A Long 3 and the string "3" both give -1.
     */
    private int getAdType() {
        RequestBuilder builder = this.mParameter;
        if (builder != null) {
            try {
                Object adType = builder.getBody().get("ad_load_type");
                if (adType instanceof Integer) {
                    return (Integer) adType;
                }
            } catch (Exception ignored) {
            }
        }
        return -1;
    }
}
