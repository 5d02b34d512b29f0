/*
 * Adapts a queued request's listener to MainHostCallback. A success passes the AdResponseIterator
 * through unchanged, and an error passes the VolleyError, or a new IOException when the error is
 * null, so onError never receives null.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.host.MainHostCallback;
import com.vallania.sdk.base.network.volley.VolleyError;

import java.io.IOException;

public final class AdLoaderListener implements DravivanRequest.Listener<AdResponseIterator> {
    public final MainHostCallback callback;

    public AdLoaderListener(MainHostCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccessResponse(AdResponseIterator response) {
        callback.onSuccess(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onError(error != null ? error : new IOException("AdLoader volley error"));
    }
}
