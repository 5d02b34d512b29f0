/*
 * Adapts a network request listener to an InlineInstallCallback. Errors and empty inline URLs go
 * to onError, and a non-empty inline URL goes to onResult.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.base.common.InlineInstallCallback;
import com.vallania.sdk.base.network.InlineApiResponse;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;

class InlineApiRequestListener implements DravivanRequest.Listener {
    public final InlineInstallCallback listener;

    public InlineApiRequestListener(InlineInstallCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public final void onSuccessResponse(Object obj) {
        // Any response of another type throws ClassCastException here.
        InlineApiResponse response = (InlineApiResponse) obj;
        if (response == null || TextUtils.isEmpty(response.inlineUrl)) {
            listener.onError();
        } else {
            // The cast on the next line requires the listener to be an
            // InlineInstallResultListener. Any other InlineInstallCallback throws
            // ClassCastException there.
            String finalUrl = response.inlineUrl;
            ((InlineInstallResultListener) listener).onResult(finalUrl);
        }
    }
}
