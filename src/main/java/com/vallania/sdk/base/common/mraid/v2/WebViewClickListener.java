/*
 * Forwards clicks on an MraidWebView to the ad's AdWebViewListener, reaching it through the view's
 * event handler cast to MraidManagerHandler.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.view.View;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * MraidWebView 的点击回调
 */
public final class WebViewClickListener implements View.OnClickListener {

    public final MraidWebView webView;

    public WebViewClickListener(MraidWebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onClick(View view) {
        try {
            MraidEventHandler handler = webView.handler;
            // With no handler, or no listener registered, the click is dropped without any
            // callback.
            if (handler != null) {
                AdWebViewListener listener = ((MraidManagerHandler) handler).adView.listeners.listener;
                if (listener != null) listener.onAdClicked();
            }
        } catch (Exception e) {
            // A handler of another type fails the cast; the exception is only logged, so the click
            // never propagates.
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    "MraidWebView constructs error=" + e
            );
        }

    }
}
