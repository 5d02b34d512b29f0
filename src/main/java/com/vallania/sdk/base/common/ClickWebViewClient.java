/*
 * A WebViewClient for the in-app browser activity that reports page progress and load failures
 * back to it and routes link navigations. Page starts call showWebView(false), and finishes and
 * history updates make it refresh its navigation buttons. Main-frame errors on http(s) URLs, SSL
 * errors and main-frame HTTP statuses of 400 or above call showWebView(true). When
 * urlActionSupported is set, navigations go through a ClickUrlHandler built from the registered
 * urlInterceptors plus a fallback callback. The activity is held weakly, and each callback does
 * nothing further once it is gone.
 */
package com.vallania.sdk.base.common;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.webview.RenderGoneWebViewClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ClickWebViewClient extends RenderGoneWebViewClient {

    /**
     * A weak reference does not keep the activity reachable, so get() may return null and every
     * callback checks for it.
     */
    public final WeakReference<DravivanInnerActivity> activityRef;
    /**
     * Defaults to false, and while it stays false handleUrlLoading never consults the
     * interceptors.
     */
    public boolean urlActionSupported;
    /**
     * Copied into a new options object on each navigation, so interceptors added later affect only
     * later navigations.
     */
    public final ArrayList urlInterceptors;
    
    public ClickWebViewClient(DravivanInnerActivity activity) {
        this.urlActionSupported = false;
        this.urlInterceptors = new ArrayList();
        this.activityRef = new WeakReference(activity);
    }
    
    public static boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (!url.regionMatches(true, 0, "http://", 0, 7) && !url.regionMatches(true, 0, "https://", 0, 8)) {
            return false;
        }
        return true;
    }
    
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        DravivanInnerActivity activity = this.activityRef.get();
        if (activity == null) {
            return;
        }
        // Only http(s) page starts touch the activity's view, and other schemes leave it as it is.
        if (isHttpUrl(url)) {
            activity.showWebView(false);
        }
    }
    
    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        try {
            DravivanInnerActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.updateNavButtons();
        } catch (Throwable ignored) {
        }
    }
    
    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        super.doUpdateVisitedHistory(webView, url, isReload);
        try {
            DravivanInnerActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.updateNavButtons();
        } catch (Throwable ignored) {
        }
    }
    
    
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(webView, request, error);
        DravivanInnerActivity activity = this.activityRef.get();
        if (activity == null) {
            return;
        }
        // Subresource failures are only passed to super, and only the main document changes the
        // activity's view.
        if (request != null && request.isForMainFrame()) {
            int errorCode;
            // WebResourceError.getErrorCode needs API 23, so below that the code is taken as 0 and
            // only the URL check below applies.
            if (Build.VERSION.SDK_INT >= 23) {
                errorCode = (error != null) ? error.getErrorCode() : 0;
            }
            else {
                errorCode = 0;
            }
            final String url = (request.getUrl() == null) ? null : request.getUrl().toString();
            // -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME, so a link to a scheme the WebView
            // cannot load is logged and not treated as a page failure.
            if (errorCode == -10) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] ignore scheme navigation failure, url = " + url + "   errorCode = " + errorCode);
                return;
            }
            if (!isHttpUrl(url)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] ignore scheme navigation failure, url = " + url + "   errorCode = " + errorCode);
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] main frame failed: " + errorCode);
            activity.showWebView(true);
        }
    }
    
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] onReceivedError, errorCode = " + errorCode + "   description = " + description);
        // This path acts only below API 23 and leaves newer devices to the request-based overload.
        // On those devices it only logs.
        if (Build.VERSION.SDK_INT < 23) {
            if (errorCode == -10) {
                return;
            }
            if (isHttpUrl(failingUrl)) {
                final DravivanInnerActivity activity = this.activityRef.get();
                if (activity == null) {
                    return;
                }
                activity.showWebView(true);
            }
        }
    }
    
    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        // Cancelling stops the load of the page with the certificate error. super is not called,
        // and the activity is then switched with showWebView(true).
        if (handler != null) {
            handler.cancel();
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] onReceivedSslError, error = " + error);
        final DravivanInnerActivity activity = this.activityRef.get();
        if (activity == null) {
            return;
        }
        activity.showWebView(true);
    }
    
    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(webView, request, errorResponse);
        if (errorResponse != null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] onReceivedHttpError, error = " + errorResponse.getStatusCode() + "   " + errorResponse.getEncoding());
            if (request != null && request.isForMainFrame()) {
                // Statuses below 400 are ignored. For example, a main-frame 404 or 500 calls
                // showWebView(true), while a failing subresource is only logged.
                if (errorResponse.getStatusCode() < 400) {
                    return;
                }
                final DravivanInnerActivity activity = this.activityRef.get();
                if (activity == null) {
                    return;
                }
                activity.showWebView(true);
            }
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        if (request != null && request.getUrl() != null) {
            return this.handleUrlLoading(webView, request.getUrl().toString());
        }
        return false;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return this.handleUrlLoading(webView, url);
    }
    
    /**
     * The return value follows shouldOverrideUrlLoading, where true means the WebView must not
     * load the URL itself.
     */
    public boolean handleUrlLoading(WebView webView, String url) {

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient]  change url, url = " + url);
        if (TextUtils.isEmpty(url)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] change url, but url is empty");
            return false;
        }
        if (url.startsWith("javascript:")) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] change url, but url is start with javascript");
            return false;
        }
        if (!this.urlActionSupported) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] not support url action");
            return !isHttpUrl(url) && (TextUtils.isEmpty(url) || !url.regionMatches(true, 0, "about:", 0, 6));
        }
        // about: pages are left to the WebView itself
        if (!isHttpUrl(url) && (isHttpUrl(url) || (!TextUtils.isEmpty(url) && url.regionMatches(true, 0, "about:", 0, 6)))) {
            return false;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] change url, start handle url = " + url);
        // Each navigation gets fresh options holding a copy of the current interceptors, with a
        // fallback callback bound to this client, the URL and the WebView.
        final UrlHandleOptions instance = new UrlHandleOptions();
        instance.handlers.clear();
        instance.handlers.addAll(this.urlInterceptors);
        instance.fallbackHandler = new UrlHandlingCallback(this, url, webView);
        final boolean handled = new ClickUrlHandler(instance).handleUrl(((View)webView).getContext().getApplicationContext(), url, false);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG>> [ClickWebViewClient] change url, handle url finished, result = " + handled);
        // Non-http(s) URLs are reported as overridden even when no handler took them, so the
        // WebView never loads a custom scheme itself. An unhandled http(s) URL returns false and
        // loads normally.
        return handled || !isHttpUrl(url);
    }
}
