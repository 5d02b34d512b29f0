/*
 * Carries one message from the JS bridge, an action name plus optional JSON params, and applies it
 * to the bridge's banner view when run. Depending on the action, it routes a click through the
 * view's WebViewClient, reports a render failure, or records impressions in the view's BannerState
 * under its write lock. Impressions can also fire one-time loaded and ready callbacks, which the
 * view's visible and reportOnError flags keep from firing twice. Whether or not a view exists,
 * "close" and "goBack" end by calling the bridge's onClose.
 */
package com.vallania.sdk.base.common.webview;

import android.text.TextUtils;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerAdView;
import com.vallania.sdk.base.common.banner.BannerState;
import com.vallania.sdk.base.common.banner.LoadTimeoutTask;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.executor.MainThreadExecutor;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.flow.model.ComponentError;

import org.json.JSONObject;

public final class WebViewMessageTask implements Runnable {
    public final String action;
    public final JSONObject params;
    public final JsBridge bridge;

    public WebViewMessageTask(JsBridge view, String action, JSONObject params) {
        this.bridge = view;
        this.action = action;
        this.params = params;
    }

    @Override
    public final void run() {
        // With no banner view on the bridge, all action handling is skipped and only the close
        // check at the end applies.
        BannerAdView adView = this.bridge.adView;
        if (adView != null) {
            String action = this.action;
            JSONObject params = this.params;
            if (TextUtils.equals("close", action)) {
                if (params != null) {
                    params.optString("position");
                }
            } else if (TextUtils.equals("close_visible", action)) {
                if (params != null) {
                    params.optInt("visible", 0);
                }
            } else if (TextUtils.equals("click", action)) {
                if (params != null) {
                    params.optString("position");
                }
                // Missing params give an empty URL rather than null.
                String url = params != null ? params.optString("url") : "";
                BaseAdWebViewClient webViewClient = adView.webViewClient;
                if (webViewClient != null) {
                    // A true result means the client did not treat this as a click redirect, so
                    // the task returns before notifying onPageFinished. Nothing else is lost,
                    // since onClose is reached only for close and goBack.
                    boolean notClickRedirect = webViewClient.handleClickRedirect(adView.webView, url, adView.adResponse, adView.isInteractive());
                    if (notClickRedirect) {
                        DeveloperLog.LogD("click, but not click Redirect, return");
                        return;
                    }
                    AdWebViewListener adWebViewListener = adView.adWebViewListener;
                    if (adWebViewListener != null) {
                        // onPageFinished receives the clicked URL, not a page that has finished
                        // loading.
                        adWebViewListener.onPageFinished(url);
                    }
                }
            } else if (TextUtils.equals("js_load_success", action)) {
                // nothing to do
            } else if (TextUtils.equals("js_load_failed", action)) {
                String errorMsg = params != null ? params.optString("message") : "";
                DeveloperLog.LogD("AdView", "js_load_failed errorMsg=" + errorMsg);
                // Interactive views report the render failure through notifyFailedWithReport;
                // others use plain notifyFailed with the same code and message.
                if (adView.isInteractive()) {
                    adView.notifyFailedWithReport(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, errorMsg));
                } else {
                    adView.notifyFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, errorMsg));
                }
            } else if (TextUtils.equals("onLoad", action)) {
                BannerState impressionTrackerState = adView.impressionState;
                impressionTrackerState.lock.writeLock().lock();
                impressionTrackerState.delayedImpressed = true; // the write isReady reads for a delayed (end card) page
                impressionTrackerState.lock.writeLock().unlock();
            } else if (TextUtils.equals("image_imp", action)) {
                BannerState impressionTrackerState = adView.impressionState;
                impressionTrackerState.lock.writeLock().lock();
                try {
                    // impressed is set under the write lock, released in finally, so readers
                    // holding the read side see a consistent state.
                    impressionTrackerState.impressed = true;
                } finally {
                    impressionTrackerState.lock.writeLock().unlock();
                }

                // The first image impression while attached sets visible, removes any pending load
                // timeout from the main handler so it no longer fires, and calls onAdLoaded. Later
                // impressions skip this block.
                if (adView.isAttached() && !adView.visible) {
                    adView.visible = true;
                    MainThreadExecutor mainExecutor = ExecutorHub.mainExecutor;
                    LoadTimeoutTask loadTimeoutTask = adView.loadTimeoutTask;
                    if (loadTimeoutTask != null) {
                        mainExecutor.handler.removeCallbacks(loadTimeoutTask);
                    }
                    AdWebViewListener adWebViewListener = adView.adWebViewListener;
                    if (adWebViewListener != null) {
                        adWebViewListener.onAdLoaded();
                    }
                }
                // reportOnError acts here as a once-only flag, so onAdReady fires a single time
                // for an interactive, attached view.
                if (adView.isInteractive() && adView.isAttached() && !adView.reportOnError) {
                    adView.reportOnError = true;
                    AdWebViewListener adWebViewListener = adView.adWebViewListener;
                    if (adWebViewListener != null) {
                        adWebViewListener.onAdReady();
                    }
                }
            }
        }
        // Runs for close and goBack even when the banner view is null.
        if (TextUtils.equals("close", this.action) || TextUtils.equals("goBack", this.action)) {
            this.bridge.onClose();
        }
    }
}
