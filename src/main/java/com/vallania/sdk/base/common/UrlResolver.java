/*
 * Follows a URL's redirect chain by loading it in a WebView on the main thread, and returns a
 * Runnable that cancels the resolution. Each resolution shares its own set of atomics between the
 * posted tasks and the RedirectWebViewClient: a finished flag, the live WebView, the final result,
 * the current URL and the remaining redirect budget. finishResolution ends a run at most once
 * through compareAndSet on the finished flag, tears down the WebView and hands the result to the
 * callback. A cancel that wins that flag first stops the run without any callback.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class UrlResolver {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns null, and never calls the callback, when no application context is available, so
     * callers must handle a null stop task.
     */
    public final Runnable resolveUrl(String adId, final String urlString, int maxRedirectCount, TimeoutChecker timeoutChecker, RedirectCallback callback) {
        Context ctx = AppContextHolder.getInstance().getContext();
        if (ctx == null) return null;

        AtomicBoolean finished = new AtomicBoolean(false);
        AtomicReference<WebView> webViewRef = new AtomicReference<>(null);
        AtomicReference<RedirectResult> finalResultRef = new AtomicReference<>();
        AtomicReference<String> currentUrlRef = new AtomicReference<>(urlString);
        // Negative limits are clamped, so -3 becomes a budget of 0.
        AtomicInteger remainingLimit = new AtomicInteger(Math.max(0, maxRedirectCount));

        // If the stop wins the finished flag, finishResolution's compareAndSet later fails and the
        // callback is never invoked. If resolution already finished, stopping does nothing.
        Runnable stopTask = () -> mainHandler.post(() -> {
            if (finished.compareAndSet(false, true)) {
                // Cancel current WebView loading immediately
                destroyWebView(webViewRef.getAndSet(null));
            }
        });

        // The same URL is passed as both the current and the first request URL for the first step.
        mainHandler.post(() -> startRedirect(finished, timeoutChecker, urlString, webViewRef, callback, finalResultRef, ctx, urlString, currentUrlRef, remainingLimit));
        return stopTask;
    }

    public final void finishResolution(AtomicBoolean finished, AtomicReference<WebView> webViewRef, RedirectCallback callback, RedirectResult redirectResult, boolean destroyed) {
        if (finished.compareAndSet(false, true)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], finish redirect, result = " + redirectResult);
            WebView wv = webViewRef.getAndSet(null);
            // When destroyed is true, destroy() is called directly inside a try that logs any
            // Throwable, instead of the posted stop, blank and detach sequence.
            if (destroyed) {
                if (wv != null) {
                    try {
                        wv.destroy();
                    } catch (Throwable e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "[UrlResolutionTask], destroy crashed webview failed", e);
                    }
                }
            } else {
                destroyWebView(wv);
            }
            if (callback != null) {
                // The result may be null, for example on a timeout before any result was recorded.
                callback.onResult(redirectResult);
            }
        }
    }

    public final void destroyWebView(WebView web) {
        if (web == null) return;
        // Posted even when already on the main thread, so teardown runs after the current message
        // completes.
        mainHandler.post(() -> {
            web.stopLoading();
            web.loadUrl("about:blank"); // Stop loading immediately
            web.setWebViewClient(null);
            web.removeAllViews();
            web.destroy();
        });
    }

    public final void startRedirect(AtomicBoolean finished, TimeoutChecker timeoutChecker,
                               String thisUrl, AtomicReference<WebView> webViewRef, RedirectCallback callback,
                               AtomicReference<RedirectResult> finalResultRef,
                               Context ctx,
                               String firstRequestUrl, AtomicReference<String> currentUrlRef,
                               AtomicInteger remainingLimit) {
        // Catches a stop or finish that happened between posting this step and running it.
        if (finished.get()) return; // Exit if already finished

        if (null != timeoutChecker && timeoutChecker.isTimedOut(thisUrl)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], timeout, stop continue redirect");
            // Ends with whatever result is stored so far, possibly null.
            finishResolution(finished, webViewRef, callback, finalResultRef.get(), false);
            return;
        }

        try {
            WebView webView = new WebView(ctx);
            // Published before loading so that a stop or finish can reach and destroy this
            // WebView.
            webViewRef.set(webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            WebViewClient client = new RedirectWebViewClient(this, timeoutChecker, finished, webViewRef,
                    callback, finalResultRef, firstRequestUrl, thisUrl, currentUrlRef, remainingLimit);
            webView.setWebViewClient(client);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], start webview redirect");
            webView.loadUrl(thisUrl);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "[UrlResolutionTask], create webview redirect failed", e);
            // compareAndSet keeps any result recorded earlier, and -4 is stored only when none
            // exists.
            finalResultRef.compareAndSet(null, new RedirectResult(-4, firstRequestUrl));
            finishResolution(finished, webViewRef, callback, finalResultRef.get(), false);
        }
    }

}
