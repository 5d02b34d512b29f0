package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.base.common.InlineInstallCallback;
import com.vallania.sdk.base.network.InlineInstallResponse;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;

class ClickHandlerApiProvider$9 implements DravivanRequest.Listener {
    public final InlineInstallCallback listener;

    public ClickHandlerApiProvider$9(InlineInstallCallback listener) {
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
        InlineInstallResponse response = (InlineInstallResponse) obj;
        if (response == null || TextUtils.isEmpty(response.url)) {
            listener.onError();
        } else {
            String finalUrl = response.url;
            ((ClickHandlerApiProvider$6$1) listener).onInlineInstallUrl(finalUrl);
        }
    }
}
