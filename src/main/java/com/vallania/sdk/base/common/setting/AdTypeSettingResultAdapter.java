/*
 * Adapts the BidCallback that OkHttpDirectRequester reports to into a BidResultCallback. It casts
 * success data to AdSettingModel and passes errors through unchanged.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.setting.model.AdSettingModel;
import com.vallania.sdk.base.network.BidCallback;
import com.vallania.sdk.base.network.host.BidResultCallback;

public final class AdTypeSettingResultAdapter implements BidCallback {
    public final BidResultCallback callback;

    public AdTypeSettingResultAdapter(BidResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(Throwable error) {
        callback.onError(error);
    }

    @Override
    public void onSuccess(Object data) {
        // A payload of another type fails fast here with ClassCastException. Null is forwarded as
        // is.
        AdSettingModel result = (AdSettingModel) data;
        callback.onSuccess(result);
    }
}
