package com.vallania.sdk.base.common.mraid;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class CleanupTask implements Runnable {
    public final MraidComponent owner;

    public CleanupTask(MraidComponent owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        MraidComponent mraidComponent = this.owner;

        {
            MraidJsBridge localBridge = mraidComponent.bridge;
            if (localBridge != null) {
                // Dialog and container teardown run only when a bridge is present; without one,
                // only the WebView below is cleared.
                mraidComponent.bridgeRegistry.remove(localBridge);

                Dialog localDialog = mraidComponent.dialog;
                if (localDialog != null) {
                    localDialog.dismiss();
                    mraidComponent.dialog = null;
                }

                View localAdView = mraidComponent.adContainer;
                if (localAdView != null) {
                    ViewGroup localParent = (ViewGroup) localAdView.getParent();
                    if (localParent != null) {
                        localParent.removeView(mraidComponent.adContainer);
                    }
                    // The container and its attach listener are cleared together.
                    mraidComponent.adContainer = null;
                    mraidComponent.attachListener = null;
                }

                mraidComponent.bridge = null;
            }
        }

        WebView localWebView = mraidComponent.webView;
        if (localWebView != null) {
            // The WebView is cleared but not destroyed, and the webView field keeps its reference.
            localWebView.clearView();
            mraidComponent.webView.clearHistory();
        }
        if (mraidComponent.placement == 1) {
            View adView = mraidComponent.getAdView();
            // Only for placement 1: this empties the ad view's parent, which removes any sibling
            // views too.
            if (adView != null && adView instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeAllViews();
            }
        }
    }
}
