/*
 * Listener for the unencrypted SettingsRequest path. It forwards the parsed AdSettingModel or the
 * request error to a BidResultCallback.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.setting.model.AdSettingModel;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.host.BidResultCallback;
import com.vallania.sdk.base.network.volley.VolleyError;

import java.io.IOException;

public final class AdTypeSettingVolleyListener implements DravivanRequest.Listener {
    public final BidResultCallback callback;

    public AdTypeSettingVolleyListener(BidResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccessResponse(Object data) {
        AdSettingModel result = (AdSettingModel) data;
        callback.onSuccess(result);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A null VolleyError is replaced with an IOException, so downstream handlers such as
        // AdTypeSettingCallback.onError always get a throwable they can call getMessage on.
        Exception finalError = error != null ? error : new IOException("AdTypeSetting volley error");
        callback.onError(finalError);
    }
}
