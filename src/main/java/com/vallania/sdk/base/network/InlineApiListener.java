/*
 * Adapts queued inline requests to BidResultCallback. An InlineApiResponse is passed on as it is,
 * and an error is passed as the VolleyError or, when that is null, as a new IOException, so
 * onError never receives null.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.host.BidResultCallback;
import com.vallania.sdk.base.network.volley.VolleyError;

import java.io.IOException;

public final class InlineApiListener implements DravivanRequest.Listener<InlineApiResponse> {
    public final BidResultCallback callback;

    public InlineApiListener(BidResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccessResponse(InlineApiResponse response) {
        callback.onSuccess(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onError(error != null ? error : new IOException("InlineApi volley error"));
    }
}
