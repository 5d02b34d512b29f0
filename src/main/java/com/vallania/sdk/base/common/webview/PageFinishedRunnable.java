/*
 * Handles a finished page load for a banner. It forwards the URL to the listener, marks the
 * impression state finished, and may then report load success and rendering. Each report is
 * guarded by a flag on the banner view that is set before the callback, so later runs skip it
 * while the flag stays set.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdLoadHandler;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerAdView;
import com.vallania.sdk.base.common.banner.LoadTimeoutTask;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.executor.MainThreadExecutor;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;

/**
 * Task to react when the WebView page has finished loading.
 */
public final class PageFinishedRunnable implements Runnable {

    public final BaseWebViewClient owner;
    public final String url;

    public PageFinishedRunnable(final BaseWebViewClient webViewClient, final WebView view, final String url) {
        this.owner = webViewClient;
        this.url = url;
    }

    @Override
    public final void run() {
        AdLoadHandler handler = owner.adView;
        DeveloperLog.LogD("AdView", "webViewPageFinished");
        AdWebViewListener pageListener = handler.bannerView.adWebViewListener;
        if (pageListener != null) {
            pageListener.onPageFinished(url);
        }
        // Set on every run, whether or not the reports below fire.
        handler.bannerView.impressionState.setFinished(true);

        // report a successful load once and cancel the load timeout
        BannerAdView bannerView = handler.bannerView;
        if (bannerView.isReady() && !bannerView.visible) {
            // Setting visible first keeps later runs out of this block. The pending load-timeout
            // task is then removed from the main handler so it cannot fire after success.
            bannerView.visible = true;
            MainThreadExecutor executor = ExecutorHub.mainExecutor;
            LoadTimeoutTask timeoutTask = bannerView.loadTimeoutTask;
            if (timeoutTask != null) {
                executor.handler.removeCallbacks(timeoutTask);
            }
            AdWebViewListener loadListener = bannerView.adWebViewListener;
            if (loadListener != null) {
                loadListener.onLoadSuccess();
            }
        }

        // report rendering once when the ad is already loaded
        if (handler.bannerView.isLoaded()) {
            BannerAdView renderView = handler.bannerView;
            // reportOnError acts as the guard here: once it is set, later runs skip onRendered. On
            // a first run with the ad both ready and loaded, onLoadSuccess fires and then
            // onRendered.
            if (renderView.isReady() && !renderView.reportOnError) {
                renderView.reportOnError = true;
                AdWebViewListener renderListener = renderView.adWebViewListener;
                if (renderListener != null) {
                    renderListener.onRendered();
                }
            }
        }
    }
}
