/*
 * Adapts a BidResultCallback to AppSettingCallback, so app-setting results from the generic
 * request paths get the same success and error handling.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.network.AppSettingResponse;
import com.vallania.sdk.base.network.host.BidResultCallback;

/**
 * BidResultCallback adapter that forwards AppSetting results to AppSettingCallback.
 */
public final class AppSettingResponseCallback implements BidResultCallback {

    public final AppSettingCallback callback;

    public AppSettingResponseCallback(AppSettingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object response) {
        // The cast assumes the response is an AppSettingResponse. Any other type throws
        // ClassCastException before AppSettingCallback runs.
        callback.onSuccess((AppSettingResponse) response);
    }

    @Override
    public void onError(Throwable error) {
        callback.onError(error);
    }
}
