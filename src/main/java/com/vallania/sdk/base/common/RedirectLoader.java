/*
 * Resolves a URL by loading it in an off-screen WebView on the main thread, with a
 * WebViewRedirectClient watching each navigation until a stop URL, the redirect limit, a finished
 * page or an error ends the run. startRedirect builds per-run atomic state (finished flag,
 * WebView, result, last URL, remaining hops) and passes the same objects to the client. Both sides
 * end the run through finishRedirect, which lets only the first caller deliver a result, and
 * destroyWebView tears the view down afterwards.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class RedirectLoader {
    /**
     * Bound to the main looper; WebView creation, teardown and the timeout work are all posted to
     * it, because a WebView must be used on the thread that created it.
     */
    public final Handler handler;

    public RedirectLoader() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns null if no application context is available. Otherwise it returns a timeout runnable
     * that this method never schedules, so the run has a time limit only if the caller posts it.
     */
    public Runnable startRedirect(final String originalUrl,
                                  final String startUrl,
                                  final int maxRedirects,
                                  final UrlStopChecker stopChecker,
                                  final WebViewRedirectCallback callback) {
        final Context context = AppContextHolder.getInstance().getContext();
        if (context == null) {
            return null;
        }

        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicReference<WebView> webViewRef = new AtomicReference<>();

        final AtomicReference<RedirectResult> resultRef = new AtomicReference<>(null);
        final AtomicReference<String> lastUrl = new AtomicReference<>(startUrl);
        // Negative limits are clamped to 0, so with maxRedirects of -1 the first navigation to a
        // different URL already ends the run.
        final AtomicInteger remainingRedirects = new AtomicInteger(Math.max(0, maxRedirects));

        // If the timeout wins the finished flag, it destroys the WebView without invoking the
        // callback, so a timed-out run delivers no result at all.
        final Runnable timeoutRunnable = () -> handler.post(() -> {
            if (!finished.compareAndSet(false, true)) {
                return; // 已有结果，不需要超时兜底。
            }
            destroyWebView(webViewRef.getAndSet(null)); // 超时只销毁 WebView，不回调结果。
        });

        handler.post(() -> {
            // The timeout may have run before this posted setup; in that case no WebView is
            // created.
            if (finished.get()) {
                return;
            }

            if (stopChecker != null && stopChecker.shouldStop(startUrl)) {
                // 起始 URL 已命中停止链接时不创建 WebView。
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], timeout, stop continue redirect");
                // resultRef is still null at this point, so the callback receives a null result.
                finishRedirect(finished, webViewRef, callback, resultRef.get());
                return;
            }

            try {
                WebView webView = new WebView(context);
                webViewRef.set(webView);

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                // File and content access are turned off for this view; only JavaScript and DOM
                // storage are enabled.
                webView.getSettings().setAllowFileAccess(false);
                webView.getSettings().setAllowContentAccess(false);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

                webView.setWebViewClient(new WebViewRedirectClient(
                        this,
                        stopChecker,
                        finished,
                        webViewRef,
                        callback,
                        resultRef,
                        originalUrl,
                        startUrl,
                        lastUrl,
                        remainingRedirects
                ));

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], start webview redirect");
                webView.loadUrl(startUrl);
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "[UrlResolutionTask], create webview redirect failed", t);
                // WebView 创建失败时以原始 URL 作为结果。
                resultRef.compareAndSet(null, new RedirectResult(-4, originalUrl));
                finishRedirect(finished, webViewRef, callback, resultRef.get());
            }
        });

        return timeoutRunnable;
    }

    public void finishRedirect(AtomicBoolean finished,
                               AtomicReference<WebView> webViewRef,
                               WebViewRedirectCallback callback,
                               RedirectResult result) {
        // Only the first caller flips finished and reaches the callback; later calls from the
        // client, the setup or the timeout are ignored, so the callback fires at most once per
        // run.
        if (finished.compareAndSet(false, true)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], finish redirect, result = " + result);
            // getAndSet(null) clears the shared reference, so the same WebView is handed to
            // destroyWebView at most once.
            destroyWebView(webViewRef.getAndSet(null));
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

    public void destroyWebView(final WebView webView) {
        if (webView == null) {
            return;
        }
        // Teardown is posted rather than run inline, so it happens after the current WebViewClient
        // callback returns.
        handler.post(() -> {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.setWebViewClient(null);
            ((ViewGroup) webView).removeAllViews();
            webView.destroy();
        });
    }
}
