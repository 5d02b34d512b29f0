package com.vallania.sdk.base.common.mraid;

import android.view.View;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class AdClickListener implements View.OnClickListener {
    public final MraidWebView owner;

    public AdClickListener(MraidWebView owner) {
        this.owner = owner;
    }

    /**
     * Only logs the start of a click. A non-null callback must be a WebViewErrorHandler, or the
     * cast throws.
     */
    @Override public final void onClick(View view) {
        ComponentCallback callback = this.owner.callback;
        if (callback != null) {
            WebViewErrorHandler webViewErrorHandler = (WebViewErrorHandler) callback;

            if (webViewErrorHandler.mraidView.bannerComponent != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] onAdsStartClicked");
            }
        }
    }
}
