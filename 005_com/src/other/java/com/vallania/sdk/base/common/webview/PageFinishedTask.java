/*
 * Runs when the ad WebView finishes loading a page. It passes the URL to the banner's listener and
 * marks the page finished in the view state. If content is then ready, it cancels the pending
 * timeout on the main handler and sends render success. If the banner is also loaded, it sends an
 * impression. The renderNotified and impressionNotified flags are shared with the image_imp path
 * in JsMessageTask, so each callback goes out only once, from whichever path first finds the
 * content ready.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdBannerView;
import com.vallania.sdk.base.common.banner.AdTimeoutTask;
import com.vallania.sdk.base.common.banner.AdViewController;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.executor.ExecutorHandler;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;

/**
 * Handles a finished page load of the ad WebView.
 */
public final class PageFinishedTask implements Runnable {

    public final String url;
    public final WebBridge bridge;

    public PageFinishedTask(WebBridge bridge, WebView view, String url) {
        this.bridge = bridge;
        this.url = url;
    }

    @Override
    public final void run() {
        AdViewController controller = bridge.controller;
        DeveloperLog.LogD("AdView", "webViewPageFinished");
        AdWebViewListener listener = controller.bannerView.listener;
        if (listener != null) {
            listener.onPageFinished(url);
        }
        // This is set before the readiness checks below so that they see the updated view state.
        controller.bannerView.viewState.setPageFinished(true);
        AdBannerView bannerView = controller.bannerView;
        // The flag is set before any callback runs, so a later page-finish or image_imp event
        // skips this block.
        if (bannerView.isContentReady() && !bannerView.renderNotified) {
            bannerView.renderNotified = true;
            ExecutorHandler executorHandler = ExecutorHub.mainHandler;
            AdTimeoutTask timeoutTask = bannerView.timeoutTask;
            if (timeoutTask != null) {
                // Removing the queued timeout task keeps it from running after render success has
                // already been reported.
                executorHandler.handler.removeCallbacks(timeoutTask);
            }
            AdWebViewListener renderListener = bannerView.listener;
            if (renderListener != null) {
                renderListener.onRenderSuccess();
            }
        }
        // An impression needs a loaded banner as well as ready content; until then it waits for a
        // later page-finish or image_imp event.
        if (controller.bannerView.isLoaded()) {
            AdBannerView loadedView = controller.bannerView;
            if (loadedView.isContentReady() && !loadedView.impressionNotified) {
                loadedView.impressionNotified = true;
                AdWebViewListener impressionListener = loadedView.listener;
                if (impressionListener != null) {
                    impressionListener.onImpression();
                }
            }
        }
    }
}
