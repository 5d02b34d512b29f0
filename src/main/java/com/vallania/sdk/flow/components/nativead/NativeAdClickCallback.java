package com.vallania.sdk.flow.components.nativead;

import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.model.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Answer to a native image ad's template_click request. The views and the response captured at
 * click time are held weakly, so a pending click does not keep them alive. A ClickResult removes
 * the loading view shown in the media view while the click was resolved; every result is logged.
 */
public final class NativeAdClickCallback implements ResultCallback {
    public final WeakReference<MediaView> mediaViewRef;
    public final WeakReference<AdResponse> responseRef;
    public final WeakReference<List> clickViewsRef;

    public NativeAdClickCallback(MediaView mediaView, AdResponse adResponse, List clickViews) {
        this.mediaViewRef = new WeakReference<>(mediaView);
        this.responseRef = new WeakReference<>(adResponse);
        this.clickViewsRef = new WeakReference<>(clickViews);
    }

    @Override
    public final void onResult(String apiKey, Object result) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeAdClickCallback] onResult, apiKey = " + apiKey + "   result = " + result);
        if (result instanceof ClickResult) {
            AdViewHelper.hideLoadingView(mediaViewRef.get());
        }
    }
}
