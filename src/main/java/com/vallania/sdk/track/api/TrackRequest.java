/*
 * Wraps the tracking POST in a DravivanRequest whose timeout comes from remote network settings,
 * and turns the raw HTTP result into a TrackResponse for EventResponseListener.
 */
package com.vallania.sdk.track.api;

import android.content.Context;

import com.vallania.sdk.base.common.paramter.CommonParameter;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.network.AdError;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

public final class TrackRequest extends DravivanRequest {
    public TrackRequest(Context context, CommonParameter commonParameter, EventResponseListener eventResponseListener) {
        super(context, commonParameter, eventResponseListener);
        // The timeout is read once, at construction, so a later settings change affects only new
        // requests.
        super.setRetryPolicy(new com.vallania.sdk.base.network.volley.DefaultRetryPolicy(
                AppSettingHolder.INSTANCE.settings.getNetworkConfig().requestConfig.timeout));
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse response) {
        TrackResponse trackResponse;
        try {
            trackResponse = new TrackResponse(response);
        } catch (Exception e) {
            // An AdError passes through unchanged, and any other exception is wrapped, so the
            // error path always carries an AdError.
            if (e instanceof AdError) {
                AdError er = (AdError) e;
                return new Response(er);
            } else {
                AdError er = new AdError(e);
                return new Response(er);
            }
        }
        // The cache entry parsed from the response headers travels with the successful result.
        com.vallania.sdk.base.network.volley.Cache.Entry cache = HttpHeaderParser.parseCacheHeaders(response);
        return new Response(trackResponse, cache);
    }
}
