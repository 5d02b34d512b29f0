/*
 * Adapts a bid result callback onto a HostCallbackWrapper: success data is cast to
 * InlineApiResponse and passed on, and any error becomes a plain onFailed call on the wrapper's
 * listener.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.host.BidResultCallback;

// 回调转发
public final class HostCallbackForwarder implements BidResultCallback {
    public final HostCallbackWrapper callback;

    public HostCallbackForwarder(HostCallbackWrapper hostCallbackWrapper) {
        this.callback = hostCallbackWrapper;
    }

    @Override
    public final void onSuccess(Object data) {
        InlineApiResponse response = (InlineApiResponse) data;

        callback.onSuccess(response);
    }

    @Override
    public final void onError(Throwable error) {
        callback.listener.onFailed();
    }
}
