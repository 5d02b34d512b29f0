/*
 * Base class for JSON requests built from BaseRequestParams. The method, full URL and string body
 * come from the params, and the retry timeout comes from the global settings. Success and error
 * both reach a single Listener. Subclasses turn the body into T in parseNetworkResponse, and
 * parseNetworkError maps server error text to DravivanError codes.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseRequestParams;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.base.network.volley.toolbox.JsonRequest;

/**
 * Common implementation for sending more specific ad and settings requests.
 */
public abstract class DravivanRequest<T> extends JsonRequest {

    /**
     * Callback interface for request responses and errors.
     */
    public interface Listener<T> extends Response.ErrorListener {
        void onSuccessResponse(T response);
        @Override
        void onErrorResponse(VolleyError error);
    }

    protected final Context mContext;

    public DravivanRequest(Context context, BaseRequestParams requestParams,
                          final Listener<T> rvListener) {
        // The anonymous Response.Listener adapts success to Listener.onSuccessResponse, while
        // rvListener itself is passed as the error listener, since Listener extends
        // Response.ErrorListener.
        super(requestParams.getMethod(), requestParams.getFullUrl(),
                requestParams.getStringBody(),
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        // With no listener, a successful response is dropped without notice.
                        if(rvListener!= null){
                            rvListener.onSuccessResponse(response);
                        }
                    }
                }, rvListener);
        // SettingsHolder.settings is read when the request is built, so settings must already be
        // loaded, and later changes do not affect requests already created.
        setRetryPolicy(new com.vallania.sdk.base.network.volley.DefaultRetryPolicy(
                SettingsHolder.settings.appSetting.getNetworkSetting().retrySetting.timeoutMs));
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "full url = " + requestParams.getFullUrl());
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "body = " + requestParams.getStringBody());
        mContext = context;
    }

    /**
     * The exact text "placement not found or inactive" gives code 3, and any other text keeps its
     * message with code 8. A null message throws NullPointerException at equals.
     */
    public DravivanError parseNetworkError(String errorMessage) {
        String adLoadError = errorMessage;
        if (adLoadError.equals("placement not found or inactive")) {
            return new DravivanError(3);
        } else {
            return new DravivanError(adLoadError, 8);
        }
    }

}
