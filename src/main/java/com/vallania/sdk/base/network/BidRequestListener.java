/*
 * Adapts request-listener callbacks to a BidResultCallback, passing errors and bid responses
 * straight through.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.host.BidResultCallback;
import com.vallania.sdk.base.network.volley.VolleyError;

import java.io.IOException;

public final class BidRequestListener implements DravivanRequest.Listener {
    public final BidResultCallback bidCallback;

    public BidRequestListener(BidResultCallback bidCallback) {
        this.bidCallback = bidCallback;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        Exception cause = error;
        // A null error is replaced with an IOException, so the bid callback always receives a
        // non-null cause.
        if (cause == null) {
            cause = new IOException("DravivanBidHelper volley error");
        }
        this.bidCallback.onError(cause);
    }

    @Override
    public final void onSuccessResponse(Object result) {
        // The cast assumes the success payload is a DravivanBidResponse.
        DravivanBidResponse response = (DravivanBidResponse) result;
        this.bidCallback.onSuccess(response);
    }
}
