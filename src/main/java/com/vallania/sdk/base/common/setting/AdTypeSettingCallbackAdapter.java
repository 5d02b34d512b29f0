/*
 * Bridges a BidResultCallback to an AdTypeSettingCallback. It casts the success payload to
 * AdSettingModel and forwards errors unchanged.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.setting.model.AdSettingModel;
import com.vallania.sdk.base.network.host.BidResultCallback;

public final class AdTypeSettingCallbackAdapter implements BidResultCallback {
    public final AdTypeSettingCallback callback;

    public AdTypeSettingCallbackAdapter(AdTypeSettingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object data) {
        // A payload of another type fails here with ClassCastException. Null passes through and
        // becomes an error in the callback.
        AdSettingModel result = (AdSettingModel) data;
        callback.onSuccess(result);
    }

    @Override
    public void onError(Throwable error) {
        callback.onError(error);
    }
}
