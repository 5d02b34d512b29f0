/*
 * Adapts the direct OkHttp request route to a BidResultCallback. A successful result is cast to
 * AdUnitSetting, and errors are passed on unchanged.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.network.BidCallback;
import com.vallania.sdk.base.network.host.BidResultCallback;

/**
 * OkHttp async callback for AdUnitSetting direct routes.
 */
public final class AdUnitSettingDirectCallback implements BidCallback {

    public final BidResultCallback listener;

    public AdUnitSettingDirectCallback(BidResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Object result) {
        // The cast assumes the parser on this route produced an AdUnitSetting. Any other type
        // throws ClassCastException here instead of reaching the listener.
        listener.onSuccess((AdUnitSetting) result);
    }

    @Override
    public void onError(Throwable e) {
        listener.onError(e);
    }
}
