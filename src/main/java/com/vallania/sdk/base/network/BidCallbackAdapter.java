package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.host.BidResultCallback;

/**
 * Handles responses from the bid request
 */
public final class BidCallbackAdapter implements BidResultCallback {

    public final BidResponseCallback listener;

    public BidCallbackAdapter(final BidResponseCallback listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void onError(final Throwable ex) {
        listener.onError(ex);
    }

    @Override
    public final void onSuccess(final Object result) {
        // The result must be a DravivanBidResponse; any other type throws ClassCastException here.
        final DravivanBidResponse response = (DravivanBidResponse) result;
        listener.onSuccess(response);
    }
}
