/*
 * Drives a WebView through a chain of redirects and reports one outcome through the shared
 * session. Each navigation goes through handleLoadingUrl, which counts URL changes against
 * remainingRedirects and asks redirectGuard whether to stop. Page-finish and main-frame error
 * callbacks also end the session. All mutable state comes in through the constructor as atomic
 * holders that the caller owns and shares. Every ending path calls webViewRedirect.finish with the
 * same finished, callbackRef and resultHolder. Results are stored with compareAndSet(null, ...),
 * so the first RedirectResult recorded is the one every later finish call receives.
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

/**
 * 重定向-WebView Client
 */
public final class RedirectWebViewClient extends WebViewClient {

    public final WebViewRedirectSession webViewRedirect;
    public final RedirectStopChecker redirectGuard;
    public final AtomicBoolean finished;
    public final AtomicReference callbackRef;
    public final RedirectSessionState resultHolder;
    public final AtomicReference redirectResultRef;
    public final String originalUrl;
    public final String initialUrl;
    /**
     * Holds the last URL seen by handleLoadingUrl; it is compared with the next URL to decide
     * whether a step counts as a redirect.
     */
    public final AtomicReference lastUrl;
    /**
     * Drops by one for each URL change; once it falls below zero, the session ends.
     */
    public final AtomicInteger remainingRedirects;

    public RedirectWebViewClient(WebViewRedirectSession webViewRedirect, RedirectStopChecker redirectGuard, AtomicBoolean finished,
                          AtomicReference callbackRef, RedirectSessionState resultHolder, AtomicReference redirectResultRef,
                          String originalUrl, String initialUrl, AtomicReference lastUrl, AtomicInteger remainingRedirects) {
        this.webViewRedirect = webViewRedirect;
        this.redirectGuard = redirectGuard;
        this.finished = finished;
        this.callbackRef = callbackRef;
        this.resultHolder = resultHolder;
        this.redirectResultRef = redirectResultRef;
        this.originalUrl = originalUrl;
        this.initialUrl = initialUrl;
        this.lastUrl = lastUrl;
        this.remainingRedirects = remainingRedirects;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false lets the WebView load the request itself when there is no URL to
        // inspect.
        if (request == null || request.getUrl() == null) {
            return false;
        }
        return handleLoadingUrl(request.getUrl().toString());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleLoadingUrl(url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TextConcat.format("[UrlResolutionTask], onPageFinished, url = ", url));
        // 判断是否需要停止 WebView 重定向
        if (!TextUtils.isEmpty(url) && redirectGuard != null && redirectGuard.shouldStop(url)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onPageFinished, should stop");
            webViewRedirect.finish(finished, callbackRef, resultHolder, (RedirectResult) redirectResultRef.get());
            return;
        }

        // page finished as fallback result
        if (!TextUtils.isEmpty(url)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onPageFinished, redirect finish");
            redirectResultRef.compareAndSet(null, new RedirectResult(3, url));
        }
        // Reached for an empty URL as well, so a finished page always ends the session.
        webViewRedirect.finish(finished, callbackRef, resultHolder, (RedirectResult) redirectResultRef.get());
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request != null && request.isForMainFrame()) {
            String failingUrl = request.getUrl() != null ? request.getUrl().toString() : "";
            int code = 0;
            CharSequence desc = "";
            // getErrorCode and getDescription exist only from API 23 (M), so on older devices the
            // log shows code 0 and an empty description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null) {
                code = error.getErrorCode();
                desc = error.getDescription();
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onReceivedError main frame, code=" + code + ", desc=" + desc + ", url=" + failingUrl);
            // Errors record originalUrl with code -4 rather than the failing URL, unless a result
            // was stored earlier.
            redirectResultRef.compareAndSet(null, new RedirectResult(-4, originalUrl));
            webViewRedirect.finish(finished, callbackRef, resultHolder, (RedirectResult) redirectResultRef.get());
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onReceivedError sub resource, ignore");
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String pageUrl = view != null ? view.getUrl() : null;
        // The legacy callback has no isForMainFrame. A failure counts as main-frame when its URL
        // equals the WebView's current URL or initialUrl; any other URL is treated as a
        // sub-resource and ignored.
        if (TextUtils.equals(failingUrl, pageUrl) || TextUtils.equals(failingUrl, initialUrl)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onReceivedError legacy main frame, code=" + errorCode + ", desc=" + description + ", url=" + failingUrl);
            redirectResultRef.compareAndSet(null, new RedirectResult(-4, originalUrl));
            webViewRedirect.finish(finished, callbackRef, resultHolder, (RedirectResult) redirectResultRef.get());
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onReceivedError legacy sub resource, ignore");
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Only main-frame HTTP errors end the session; a failing image or script leaves the load
        // running.
        if (request != null && request.isForMainFrame()) {
            String failingUrl = request.getUrl() != null ? request.getUrl().toString() : "";
            int statusCode = response != null ? response.getStatusCode() : 0;
            String reason = response != null ? response.getReasonPhrase() : "";
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onReceivedHttpError main frame, statusCode=" + statusCode + ", reason=" + reason + ", url=" + failingUrl);
            redirectResultRef.compareAndSet(null, new RedirectResult(-4, originalUrl));
            webViewRedirect.finish(finished, callbackRef, resultHolder, (RedirectResult) redirectResultRef.get());
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onReceivedHttpError sub resource, ignore");
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        String failingUrl = error != null ? error.getUrl() : "";
        String pageUrl = view != null ? view.getUrl() : null;
        int primaryError = error != null ? error.getPrimaryError() : 0;
        // Uses the same main-frame test as the legacy error callback.
        boolean mainFrame = TextUtils.equals(failingUrl, pageUrl) || TextUtils.equals(failingUrl, initialUrl);
        if (mainFrame) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onReceivedSslError main frame, primaryError=" + primaryError + ", url=" + failingUrl);
            redirectResultRef.compareAndSet(null, new RedirectResult(-4, originalUrl));
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], onReceivedSslError sub resource, ignore, primaryError=" + primaryError + ", url=" + failingUrl);
        }
        // cancel runs for main-frame and sub-resource failures alike, so the WebView never
        // proceeds past a certificate error. Only a main-frame failure ends the session, and it
        // does so after the cancel.
        if (handler != null) {
            handler.cancel();
        }
        if (mainFrame) {
            webViewRedirect.finish(finished, callbackRef, resultHolder, (RedirectResult) redirectResultRef.get());
        }
    }

    /**
     * Returns true to stop the WebView from loading nextUrl and false to let it load. Example with
     * remainingRedirects at 1 and lastUrl A: B brings it to 0 and loads. C brings it to -1, stores
     * RedirectResult(C), finishes and blocks C.
     */
    public final boolean handleLoadingUrl(String nextUrl) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TextConcat.format("[UrlResolutionTask], handleLoadingUrl, nextUrl = ", nextUrl));
        if (TextUtils.isEmpty(nextUrl)) {
            return false;
        }
        String previous = (String) lastUrl.get();
        // The first URL (empty lastUrl) and a repeat of the same URL do not use up a redirect.
        if (!TextUtils.isEmpty(previous) && !TextUtils.equals(previous, nextUrl)) {
            int remain = remainingRedirects.decrementAndGet();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], webview remaining redirect times = " + remain);
            if (remain < 0) {
                redirectResultRef.compareAndSet(null, new RedirectResult(nextUrl));
                webViewRedirect.finish(finished, callbackRef, resultHolder, (RedirectResult) redirectResultRef.get());
                return true;
            }
        }
        // Updated before the guard check, so a URL that stops the chain is still recorded as the
        // latest one seen.
        lastUrl.set(nextUrl);
        // A stop blocks the load of nextUrl and finishes with whatever result is already stored,
        // possibly null. nextUrl itself is not saved as a result.
        if (redirectGuard != null && redirectGuard.shouldStop(nextUrl)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], handleLoadingUrl, shouldStop");
            webViewRedirect.finish(finished, callbackRef, resultHolder, (RedirectResult) redirectResultRef.get());
            return true;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], handleLoadingUrl, continue");
        return false;
    }
}
