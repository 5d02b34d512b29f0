package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.network.AppSettingResponse;
import com.vallania.sdk.base.network.BidCallback;
import com.vallania.sdk.base.network.host.BidResultCallback;

/**
 * Connects the OkHttp path's BidCallback to BidResultCallback for the app setting request. The
 * cast throws ClassCastException if the parser produced a different type.
 */
public final class AppSettingDirectCallback implements BidCallback {
    public final BidResultCallback callback;

    public AppSettingDirectCallback(BidResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(Throwable error) {
        callback.onError(error);
    }

    @Override
    public void onSuccess(Object data) {
        AppSettingResponse result = (AppSettingResponse) data;
        callback.onSuccess(result);
    }
}
