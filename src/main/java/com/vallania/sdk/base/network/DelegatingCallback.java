package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.host.BidResultCallback;

/**
 * Adapts a {@link BidResultCallback} to a {@link BidCallback} of {@link InlineApiResponse},
 * forwarding both the result and the error unchanged.
 */
public final class DelegatingCallback implements BidCallback<InlineApiResponse> {
    public final BidResultCallback delegate;

    public DelegatingCallback(BidResultCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(InlineApiResponse response) {
        // Unlike TaggedCallback and TrackingCallback, exceptions thrown by the delegate are not
        // caught here; they reach the caller.
        delegate.onSuccess(response);
    }

    @Override
    public void onError(Throwable error) {
        delegate.onError(error);
    }
}
