/*
 * Passes AppSettingListener results to host.listener. A success result is cast to
 * AdResponseIterator. An error is first converted with AdLoader.toVolleyError. host.listener is
 * read on every call, so it must be set before a result arrives.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.host.AppSettingListener;

public final class HostErrorListener implements AppSettingListener {
    public final AdLoader host;

    public HostErrorListener(AdLoader adLoader) {
        host = adLoader;
    }

    @Override
    public void onSuccess(Object result) {
        AdResponseIterator iterator = (AdResponseIterator) result;
        host.listener.onSuccessResponse(iterator);
    }

    @Override
    public void onError(Throwable error) {
        com.vallania.sdk.base.network.volley.VolleyError adError = AdLoader.toVolleyError(error);
        host.listener.onErrorResponse(adError);
    }
}
