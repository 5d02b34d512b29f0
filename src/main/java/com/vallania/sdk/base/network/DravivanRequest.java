/*
 * Base class for JSON requests built from a RequestBuilder, which supplies the method, full URL
 * and string body. One Listener receives both outcomes: success goes through an anonymous
 * Response.Listener that forwards to onSuccessResponse, and the same listener is registered as
 * Volley's error listener. Each request takes its retry policy from the global adApi timeout
 * setting and logs its URL and body.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestBuilder;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.base.network.volley.toolbox.JsonRequest;

public abstract class DravivanRequest<T> extends JsonRequest {
    public interface Listener<T> extends Response.ErrorListener {
        void onSuccessResponse(T response);

        /**
         * Callback method that an error has been occurred.
         */
        @Override
        void onErrorResponse(VolleyError error);
    }

    @NonNull
    protected final Context mContext;
    protected final RequestBuilder mParameter;

    public DravivanRequest(@NonNull Context context, @NonNull RequestBuilder parameter,
                          @Nullable DravivanRequest.Listener<T> listener) {
        // With a null listener, a successful response is dropped here.
        super(parameter.getMethod(), parameter.getFullUrl(), parameter.getStringBody(), new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (null != listener) {
                    listener.onSuccessResponse(response);
                }
            }
        }, listener);
        setRetryPolicy(new com.vallania.sdk.base.network.volley.DefaultRetryPolicy(SettingsHolder.appSettings.response
                .getGlobalConfig().getTimeouts().getAdApi()));
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "full url = " + parameter.getFullUrl());
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "body = " + parameter.getStringBody());
        mContext = context;
        mParameter = parameter;
    }


    /**
     * Only an exact match of the server message maps to NO_FILL_ERROR_UNIT_ID; any other string
     * becomes an UNSPECIFIED error that carries the message. Switching on a null String throws
     * NullPointerException.
     */
    public AdLoadError parseNetworkError(String error) {
        switch (error) {
            case "placement not found or inactive":
                return new AdLoadError(AdLoadError.NO_FILL_ERROR_UNIT_ID, (CampaignUtils) null);
            default:
                return new AdLoadError(error, AdLoadError.UNSPECIFIED);
        }
    }

}
