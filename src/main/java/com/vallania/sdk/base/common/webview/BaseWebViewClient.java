/*
 * Reports a web ad's page events, errors and navigations. Each WebView callback first runs the
 * base WebViewClient behaviour, then posts a runnable carrying the details to the main looper.
 * Navigations go through the inherited click rule, and both click URLs and automatic-redirect URLs
 * end in a UrlCallbackRunnable.
 */
package com.vallania.sdk.base.common.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdLoadHandler;
import com.vallania.sdk.base.network.AdResponse;

/**
 * Client of a web ad (BannerAdView): page start/finish, errors and automatic redirects go to the
 * ad's listener through its load handler, on the main thread.
 */
public class BaseWebViewClient extends BaseAdWebViewClient {
    /**
     * Bound to the main looper, so every posted runnable runs on the main thread, in the order it
     * was posted.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseWebViewClient(AdLoadHandler adLoadHandler, AdResponse adResponse, boolean delayed, String baseUrl) {
        super(adLoadHandler, adResponse, delayed, baseUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mainHandler.post(new PageStartedRunnable(this, view, url));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mainHandler.post(new PageFinishedRunnable(this, view, url));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // The description and URL are turned into plain strings here, falling back to an empty
        // string when null, so the runnable holds only values.
        String description = error.getDescription() != null ? error.getDescription().toString() : "";
        String url = request.getUrl() != null ? request.getUrl().toString() : "";
        mainHandler.post(new ReceivedErrorRunnable(this, view, request.isForMainFrame(), error.getErrorCode(),
                description, url));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        String url = request.getUrl() != null ? request.getUrl().toString() : "";
        mainHandler.post(new HttpErrorRunnable(this, view, request.isForMainFrame(), errorResponse.getStatusCode(),
                errorResponse.getReasonPhrase(), url));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base WebViewClient cancels the load on an SSL error. The runnable only reports it.
        super.onReceivedSslError(view, handler, error);
        String certificate = error.getCertificate() != null ? error.getCertificate().toString() : "";
        mainHandler.post(new SslErrorRunnable(this, view, error.getPrimaryError(), certificate, error.getUrl()));
    }

    /**
     * A click navigation is reported to the listener and not loaded in the ad's web view.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The ad is interactive only when a load handler exists and its banner view says so.
        // Without a handler, every navigation is treated as automatic and goes through checkAuto.
        // Returning true keeps the click URL out of this web view.
        if (shouldOverrideUrlLoading(view, url, adResponse, adView != null && adView.bannerView.isInteractive())) {
            mainHandler.post(new UrlCallbackRunnable(this, url));
            return true;
        }
        return false;
    }

    @Override
    public void checkAuto(String url) {
        // An automatic redirect posts the same runnable as a click, but the page still loads it,
        // because the caller returns false.
        mainHandler.post(new UrlCallbackRunnable(this, url));
    }
}
