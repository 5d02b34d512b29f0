/*
 * Bridges a request-queue listener to a BidResultCallback. A success passes the parsed response
 * through unchanged. An error passes the VolleyError, or a new IOException when it is null, so the
 * callback never receives a null throwable.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.network.AppSettingResponse;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.host.BidResultCallback;
import com.vallania.sdk.base.network.volley.VolleyError;

import java.io.IOException;

public final class AppSettingResponseListener implements DravivanRequest.Listener<AppSettingResponse> {
    public final BidResultCallback host;

    public AppSettingResponseListener(BidResultCallback bidResultCallback) {
        this.host = bidResultCallback;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        BidResultCallback bidResultCallback = this.host;
        Object obj = volleyError;
        // A null error is swapped for an IOException so that onError always gets an object with a
        // message.
        if (volleyError == null) {
            obj = new IOException("AppSetting volley error");
        }
        bidResultCallback.onError((Throwable) obj);
    }

    @Override
    public final void onSuccessResponse(AppSettingResponse appSettingResponse) {
        this.host.onSuccess(appSettingResponse);
    }
}
