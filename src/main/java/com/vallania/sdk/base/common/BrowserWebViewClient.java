/*
 * Intercepts navigations in the DravivanBrowser's WebView and logs load, HTTP and SSL errors. Both
 * shouldOverrideUrlLoading overloads go through handleUrl. When urlOverrideEnabled is set,
 * handleUrl builds a fresh UrlHandler from the configured actions, with a WebViewUrlActionListener
 * bound to this client and the WebView. A true result means an action took the URL and the
 * WebView's own load is cancelled; false lets the WebView load it normally. A main-frame load
 * error swaps the page view for the 404 view.
 */
package com.vallania.sdk.base.common;

import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends navigations inside DravivanBrowser through UrlHandler actions, but only when
 * urlOverrideEnabled is set.
 */
public final class BrowserWebViewClient extends WebViewClient {
    /**
     * The owning browser, used for view lookups on errors and closed by the action listener.
     */
    public final DravivanBrowser browser;
    /**
     * Off by default, so every navigation goes straight to the WebView until a caller sets it.
     */
    public boolean urlOverrideEnabled;
    /**
     * UrlAction entries copied into a LinkedHashSet on each call, so they are tried in list order
     * and duplicates are tried once.
     */
    public final ArrayList actions;

    public BrowserWebViewClient(final DravivanBrowser browser) {
        this.urlOverrideEnabled = false;
        this.actions = new ArrayList();
        this.browser = browser;
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(webView, request, error);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM ,"    >> [DravivanBrowser] onReceivedError, error = " + error);
        if(browser != null && request != null && request.isForMainFrame()) {
            // This overload runs for every failed resource, not only the main page. Only a main page
            // error shows lea_404 and hides zm_wb.
            if(browser.findViewById(R.id.lea_404) != null) {
                ((Activity)browser).findViewById(R.id.lea_404).setVisibility(View.VISIBLE);
            }

            if(((Activity)browser).findViewById(R.id.zm_wb) != null) {
                ((Activity)browser).findViewById(R.id.zm_wb).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM ,"    >> [DravivanBrowser] onReceivedError, errorCode = " + errorCode + "   description = " + description);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError error) {
        // The base WebViewClient cancels the load on an SSL error by default, so the page does not
        // continue.
        super.onReceivedSslError(webView, sslErrorHandler, error);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM ,"    >> [DravivanBrowser] onReceivedSslError, error = " + error);
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(webView, request, errorResponse);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM ,"    >> [DravivanBrowser] onReceivedHttpError, error = " + errorResponse);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view,
                                                  final WebResourceRequest request) {
        // Only unwraps the URL string so that both overloads share handleUrl.
        return this.handleUrl(view, request.getUrl().toString());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view,
                                                  final String url) {
        return this.handleUrl(view, url);
    }

    public final boolean handleUrl(final WebView view, final String url) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format(">> [DravivanBrowser]  change url, url = ", url));
        if (!this.urlOverrideEnabled) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{">> [DravivanBrowser] not support url action"});
            return false;
        } else {
            if (TextUtils.isEmpty(url)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{">> [DravivanBrowser] change url, but url is empty"});
                return false;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format(">> [DravivanBrowser] change url, start handle url = ", url));
            // No params are set, so when no action succeeds the handler ends in onUrlFallback,
            // which WebViewUrlActionListener ignores, and the false result lets the WebView load
            // the URL itself.
            UrlHandlerOptions options = new UrlHandlerOptions();
            options.actions.clear();
            options.actions.addAll(this.actions);
            options.enabled = true;
            // Built per call so that results act on the WebView that raised this navigation.
            options.listener = new WebViewUrlActionListener(BrowserWebViewClient.this, view);
            UrlHandler handler = new UrlHandler(options);
            Context context = view.getContext().getApplicationContext();
            new HashMap<>();
            // Called directly, skipping redirect resolution, so redirecting stays false and the
            // first action whose handle does not throw is reported.
            boolean result = handler.openUrlWithActions(context, url);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">> [DravivanBrowser] change url, handle url finished, result = " + result);
            return result;
        }
    }
}
