package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.host.BidResultCallback;

public final class BidDirectCallback implements BidCallback {
    public final BidResultCallback callback;

    public BidDirectCallback(BidResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onError(Throwable error) {
        callback.onError(error);
    }

    @Override
    public final void onSuccess(Object result) {
        // The cast assumes every success result is a DravivanBidResponse; any other type throws
        // ClassCastException here.
        DravivanBidResponse response = (DravivanBidResponse) result;
        callback.onSuccess(response);
    }
}
