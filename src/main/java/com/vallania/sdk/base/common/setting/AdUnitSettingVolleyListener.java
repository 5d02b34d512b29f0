/*
 * Adapts Volley's listener interface to a BidResultCallback for unit-setting requests. Successful
 * responses are cast to AdUnitSetting, and failures are forwarded as throwables.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.host.BidResultCallback;
import com.vallania.sdk.base.network.volley.VolleyError;

import java.io.IOException;

/**
 * Volley listener for AdUnitSetting requests.
 */
public final class AdUnitSettingVolleyListener implements DravivanRequest.Listener {

    public final BidResultCallback listener;

    public AdUnitSettingVolleyListener(BidResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccessResponse(Object response) {
        listener.onSuccess((AdUnitSetting) response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A null VolleyError is replaced with an IOException, so the listener's onError always
        // receives a non-null throwable.
        listener.onError(error != null ? error : new IOException("AdUnitSetting volley error"));
    }
}
