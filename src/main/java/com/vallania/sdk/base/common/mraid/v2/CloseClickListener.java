/*
 * Reports a tap on the close element of an MRAID web view to the ad listener as an ad click. It
 * goes from the web view's handler to its ad view's listener and stops quietly if either link is
 * null.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.view.View;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 内层 Close 元素单击监听器，通知 handler 进行单击上报
 */
public final class CloseClickListener implements View.OnClickListener {

    public final MraidWebView webView;

    public CloseClickListener(MraidWebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onClick(View view) {
        try {
            MraidEventHandler handler = webView.handler;
            if (handler == null) return;

            // The handler is cast to MraidManagerHandler. Any other handler type throws
            // ClassCastException, which the catch below logs, so no click is reported.
            AdWebViewListener listener = ((MraidManagerHandler) handler).adView.listeners.listener;
            if (null == listener) return;

            listener.onAdClicked();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView constructs error=" + e);
        }
    }
}
