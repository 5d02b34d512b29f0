package com.vallania.sdk.base.common.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client of an InnerWebView: passes the page's loading progress to its progress listener.
 */
public final class InnerWebChromeClient extends WebChromeClient {
    public final InnerWebView webView;

    public InnerWebChromeClient(InnerWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (webView.progressListener != null) {
            webView.progressListener.onProgressChanged(view, newProgress);
        }
    }
}
