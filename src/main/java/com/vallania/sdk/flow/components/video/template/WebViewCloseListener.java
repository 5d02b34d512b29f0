/*
 * Finishes closing the browser once its close animation ends. It resets the layer's WebView to a
 * blank page, clears the progress bar and error view, brings back the CTA card when the config has
 * an icon URL, then tells the layer's close listener.
 */
package com.vallania.sdk.flow.components.video.template;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.TextUtils;
import android.view.View;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.webview.InnerWebViewHost;

public final class WebViewCloseListener extends AnimatorListenerAdapter {
    public final Template1210Layer layer;

    public WebViewCloseListener(Template1210Layer layer) {
        this.layer = layer;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // A destroyed WebView is not touched. Loading about:blank drops the old page so it is not
        // shown on the next open.
        if (layer.webView != null && !layer.webView.destroyed) {
            try {
                layer.webView.stopLoading();
                layer.webView.loadUrl("about:blank");
            } catch (Throwable ignored) {
            }
        }
        if (layer.progressBar != null) {
            layer.progressBar.setProgress(0);
            layer.progressBar.setVisibility(View.GONE);
        }
        layer.setErrorVisible(false);
        // The card comes back only when there is an icon URL to show in it.
        if (layer.ctaCard != null
                && layer.ctaConfig != null
                && !TextUtils.isEmpty(layer.ctaConfig.iconUrl)) {
            layer.ctaCard.setVisibility(View.VISIBLE);
        }
        // A failing listener is logged, not rethrown, so the animation callback still ends
        // normally.
        try {
            InnerWebViewHost.OnCloseListener listener = layer.onCloseListener;
            if (listener != null) {
                listener.onClosed();
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [Template1210Layer] notifyClosed Failed: " + e);
        }
    }
}
