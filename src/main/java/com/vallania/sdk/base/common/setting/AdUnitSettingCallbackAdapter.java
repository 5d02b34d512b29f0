/*
 * Bridges a BidResultCallback to an AdUnitSettingCallback. It casts success data to AdUnitSetting
 * and forwards errors unchanged.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.network.host.BidResultCallback;

public final class AdUnitSettingCallbackAdapter implements BidResultCallback {
    public final AdUnitSettingCallback callback;

    public AdUnitSettingCallbackAdapter(AdUnitSettingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object data) {
        // A payload of another type throws ClassCastException here. Null is forwarded and becomes
        // an error in the callback.
        AdUnitSetting result = (AdUnitSetting) data;
        callback.onSuccess(result);
    }

    @Override
    public void onError(Throwable error) {
        callback.onError(error);
    }
}
