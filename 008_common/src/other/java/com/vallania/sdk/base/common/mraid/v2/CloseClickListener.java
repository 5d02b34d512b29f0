/*
 * Forwards a click on the close button to the banner's listener, reaching it through the web
 * view's callback handler, its owner and that owner's state.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.view.View;

import com.vallania.sdk.base.common.banner.BannerListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class CloseClickListener implements View.OnClickListener {
    public final MraidWebView webView;

    public CloseClickListener(MraidWebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onClick(View v) {
        try {
            WebViewCallback handler = webView.handler;
            if (handler != null) {
                // A handler that is not a BannerWebViewCallback throws ClassCastException here,
                // which is caught below.
                BannerListener listener = ((BannerWebViewCallback) handler).owner.state.listener;
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        } catch (Exception e) {
            // Any failure is logged and not rethrown, so the click handler never throws.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView constructs error=" + e);
        }
    }
}
