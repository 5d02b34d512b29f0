/*
 * Makes the per-navigation decisions of a WebView redirect run started by RedirectLoader, sharing
 * that run's atomic state by reference. URL-loading callbacks go through handleLoadingUrl, which
 * counts hops and applies the stop rule. Page-finished events and main-frame network, HTTP and SSL
 * errors record a result if none exists yet and then call RedirectLoader.finishRedirect. Results
 * are stored with compareAndSet(null, ...), so the first recorded result is kept and later ones
 * are dropped.
 */
package com.vallania.sdk.base.common;

import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class WebViewRedirectClient extends WebViewClient {
    public final RedirectLoader loader;
    public final UrlStopChecker stopChecker;

    /**
     * Shared with RedirectLoader and its timeout; once it is true, finishRedirect calls from here
     * do nothing.
     */
    public final AtomicBoolean finished;
    public final AtomicReference<WebView> webViewRef;
    public final WebViewRedirectCallback callback;

    public final AtomicReference<RedirectResult> resultRef;
    public final String originalUrl;
    public final String startUrl;

    /**
     * Last URL seen, seeded with the start URL so that the first hop away from it is counted.
     */
    public final AtomicReference<String> lastUrl;
    public final AtomicInteger remainingRedirects;

    public WebViewRedirectClient(RedirectLoader loader,
                                 UrlStopChecker stopChecker,
                                 AtomicBoolean finished,
                                 AtomicReference<WebView> webViewRef,
                                 WebViewRedirectCallback callback,
                                 AtomicReference<RedirectResult> resultRef,
                                 String originalUrl,
                                 String startUrl,
                                 AtomicReference<String> lastUrl,
                                 AtomicInteger remainingRedirects) {
        this.loader = loader;
        this.stopChecker = stopChecker;
        this.finished = finished;
        this.webViewRef = webViewRef;
        this.callback = callback;
        this.resultRef = resultRef;
        this.originalUrl = originalUrl;
        this.startUrl = startUrl;
        this.lastUrl = lastUrl;
        this.remainingRedirects = remainingRedirects;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request or URL returns false, letting the WebView load normally without counting
        // a hop.
        if (request == null || request.getUrl() == null) {
            return false;
        }
        return handleLoadingUrl(request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
        // Older-API variant that routes to the same hop-counting logic.
        return handleLoadingUrl(urlStr);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onPageFinished, url = " + url);
        // A stop URL ends the run with whatever result is already stored, possibly null, without
        // recording this URL.
        if (!TextUtils.isEmpty(url) && stopChecker != null && stopChecker.shouldStop(url)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onPageFinished, should stop");
            loader.finishRedirect(finished, webViewRef, callback, resultRef.get());
            return;
        }
        // Otherwise any finished page ends the run. A non-empty URL is stored with code 3 unless
        // an earlier result exists, so a page that loads without redirects yields its own URL.
        if (!TextUtils.isEmpty(url)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onPageFinished, redirect finish");
            resultRef.compareAndSet(null, new RedirectResult(3, url));
        }
        loader.finishRedirect(finished, webViewRef, callback, resultRef.get());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failures of sub-resources are ignored; only a failed top-level navigation ends the run.
        if (request == null || !request.isForMainFrame()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onReceivedError sub resource, ignore");
            return;
        }

        int errorCode = 0;
        CharSequence description = "";
        String url = "";

        if (request.getUrl() != null) {
            url = request.getUrl().toString();
        }

        // Error code and description are read only on API 23 and above; below that they are logged
        // as 0 and empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null) {
            errorCode = error.getErrorCode();
            description = error.getDescription();
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], " +
                "onReceivedError main frame, code=" + errorCode + ", desc=" + description + ", url=" + url);

        // A main-frame failure falls back to the original URL with code -4, unless a result was
        // already stored.
        resultRef.compareAndSet(null, new RedirectResult(-4, originalUrl));
        loader.finishRedirect(finished, webViewRef, callback, resultRef.get());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The legacy callback has no frame flag, so a failing URL equal to the view's current URL
        // or to the start URL is treated as the top-level navigation.
        String currentUrl = (view != null) ? view.getUrl() : null;
        boolean isMainFrame = TextUtils.equals(failingUrl, currentUrl)
                || TextUtils.equals(failingUrl, startUrl);

        if (!isMainFrame) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[UrlResolutionTask], onReceivedError legacy sub resource, ignore");
            return;
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "[UrlResolutionTask], onReceivedError legacy main frame, code=" + errorCode
                        + ", desc=" + description + ", url=" + failingUrl);

        resultRef.compareAndSet(null, new RedirectResult(-4, originalUrl));
        loader.finishRedirect(finished, webViewRef, callback, resultRef.get());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP error statuses follow the same main-frame rule and the same fallback as network
        // errors.
        if (request == null || !request.isForMainFrame()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onReceivedHttpError sub resource, ignore");
            return;
        }

        String url = "";
        if (request.getUrl() != null) {
            url = request.getUrl().toString();
        }

        int statusCode = 0;
        String reasonPhrase = "";
        if (errorResponse != null) {
            statusCode = errorResponse.getStatusCode();
            reasonPhrase = errorResponse.getReasonPhrase();
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], " +
                "onReceivedHttpError main frame, statusCode=" + statusCode + ", reason=" + reasonPhrase + ", url=" + url);

        resultRef.compareAndSet(null, new RedirectResult(-4, originalUrl));
        loader.finishRedirect(finished, webViewRef, callback, resultRef.get());
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // A null error gives an empty URL, which never matches a non-empty current or start URL,
        // so it is handled as a sub-resource error.
        String errorUrl = (error != null) ? error.getUrl() : "";
        String currentUrl = (view != null) ? view.getUrl() : null;
        int primaryError = (error != null) ? error.getPrimaryError() : 0;

        // 与当前页面或起始 URL 相同时视为顶层错误
        boolean isMainFrameError = TextUtils.equals(errorUrl, currentUrl)
                || TextUtils.equals(errorUrl, startUrl);

        if (isMainFrameError) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[UrlResolutionTask], onReceivedSslError main frame, primaryError=" + primaryError + ", url=" + errorUrl);

            resultRef.compareAndSet(null, new RedirectResult(-4, originalUrl));
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[UrlResolutionTask], onReceivedSslError sub resource, ignore, primaryError=" + primaryError + ", url=" + errorUrl);
        }

        // The SSL handler is cancelled in both cases, so the failing resource is never loaded;
        // only a main-frame error also ends the run below.
        if (handler != null) {
            handler.cancel();
        }

        // 只在顶层错误时结束重定向流程
        if (isMainFrameError) {
            loader.finishRedirect(finished, webViewRef, callback, resultRef.get());
        }
    }

    /**
     * Returns true to keep the WebView from loading nextUrl because the run has ended, and false
     * to let it load. With maxRedirects 2 and start URL A: B leaves 1 hop, C leaves 0, and D
     * drives the count to -1, so D is stored and the run ends.
     */
    public boolean handleLoadingUrl(String nextUrl) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], handleLoadingUrl, nextUrl = " + nextUrl);
        if (TextUtils.isEmpty(nextUrl)) {
            return false;
        }

        // 只在 URL 变化时消耗重定向次数。
        String previousUrl = lastUrl.get();
        // Repeated reports of the same URL, or an empty previous URL, do not use up a hop.
        if (!TextUtils.isEmpty(previousUrl) && !TextUtils.equals(previousUrl, nextUrl)) {
            int remaining = remainingRedirects.decrementAndGet();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], webview remaining redirect times = " + remaining);

            if (remaining < 0) {
                // When the limit is exceeded, the one-argument RedirectResult is built from the
                // URL that crossed it; an earlier stored result still takes precedence.
                resultRef.compareAndSet(null, new RedirectResult(nextUrl));
                loader.finishRedirect(finished, webViewRef, callback, resultRef.get());
                return true;
            }
        }
        lastUrl.set(nextUrl);

        // A stop URL ends the run without loading or storing it; the callback gets any earlier
        // result, or null.
        if (stopChecker != null && stopChecker.shouldStop(nextUrl)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], handleLoadingUrl, shouldStop");
            loader.finishRedirect(finished, webViewRef, callback, resultRef.get());
            return true;
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], handleLoadingUrl, continue");
        return false;
    }
}
