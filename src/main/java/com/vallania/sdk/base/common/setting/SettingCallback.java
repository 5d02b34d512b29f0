/*
 * Adapts a BidCallback to a BidResultCallback: errors pass through unchanged, and a success
 * payload is cast to AppSettingResponse before it is forwarded.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.network.AppSettingResponse;
import com.vallania.sdk.base.network.BidCallback;
import com.vallania.sdk.base.network.host.BidResultCallback;

public final class SettingCallback implements BidCallback {
    public final BidResultCallback listener;

    public SettingCallback(BidResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onError(Throwable t) {
        this.listener.onError(t);
    }

    @Override
    public final void onSuccess(Object obj) {
        // A payload of any other type throws ClassCastException here.
        this.listener.onSuccess((AppSettingResponse) obj);
    }
}
