/*
 * Resets a WebViewTemplateLayer's embedded browser once an animation ends, then tells the layer's
 * close listener. It blanks the web view, clears and hides the progress bar, hides the error
 * state, and shows the CTA card again when an icon URL exists. The close is reported last, so
 * listeners see the layer already reset.
 */
package com.vallania.sdk.flow.components.video.template;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.TextUtils;
import android.view.View;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.webview.InnerWebViewHost;

public final class Template1210AnimationEndListener extends AnimatorListenerAdapter {
    /**
     * The layer is held strongly, so it stays reachable as long as the animator keeps this
     * listener.
     */
    public final WebViewTemplateLayer layer;

    public Template1210AnimationEndListener(WebViewTemplateLayer layer) {
        this.layer = layer;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // A destroyed web view is skipped; stopping and then loading about:blank drops the old
        // page, so a later open starts empty.
        if (layer.mWebView != null && !layer.mWebView.destroyed) {
            try {
                layer.mWebView.stopLoading();
                layer.mWebView.loadUrl("about:blank");
            } catch (Throwable ignored) {
            }
        }
        if (layer.mProgressBar != null) {
            layer.mProgressBar.setProgress(0);
            layer.mProgressBar.setVisibility(View.GONE);
        }
        layer.setErrorVisible(false);
        // The card is shown only when there is a non-empty icon URL for it.
        if (layer.ctaCard != null && layer.ctaConfig != null && !TextUtils.isEmpty(layer.ctaConfig.iconUrl)) {
            layer.ctaCard.setVisibility(View.VISIBLE);
        }
        // A close listener that throws is logged, so the animation-end callback itself never
        // fails.
        try {
            InnerWebViewHost.OnCloseListener listener = layer.closeListener;
            if (listener != null) {
                listener.onClosed();
            }
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1210Layer] notifyClosed Failed: ", t));
        }

    }
}
