/*
 * Sends one batch of track events through the request queue and turns the raw reply into a
 * TrackResponse. ReportService builds it with the JSON body and a SendListener, whose success
 * handler casts the value it receives to TrackResponse, the type parseNetworkResponse produces.
 */
package com.vallania.sdk.track.api;

import android.content.Context;

import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.AdLoadError;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;

public final class EventRequest extends DravivanRequest {
    public EventRequest(Context context, BaseAdParameter param, DravivanRequest.Listener listener) {
        super(context, param, listener);
        // The timeout is the global config's metricsApi value, read from SettingsHolder when the
        // request is built.
        setRetryPolicy(new com.vallania.sdk.base.network.volley.DefaultRetryPolicy(
                SettingsHolder.settingManager.response.getGlobalConfig().getTimeouts().metricsApi));
    }

    @Override public final Response parseNetworkResponse(NetworkResponse response) {
        TrackResponse trackResponse;
        try {
            trackResponse = new TrackResponse(response);
        } catch (Exception e2) {
            // An AdLoadError is passed on unchanged; any other exception is wrapped with the
            // UNSPECIFIED code.
            if (e2 instanceof AdLoadError) {
                return new Response((AdLoadError)e2);
            }
            return new Response(new AdLoadError(e2, AdLoadError.UNSPECIFIED));
        }
        com.vallania.sdk.base.network.volley.Cache.Entry cacheEntry =
                com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response);
        return new Response(trackResponse, cacheEntry);
    }
}
