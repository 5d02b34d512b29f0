package com.vallania.sdk.base.common.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client of an FullScreenInnerWebView: passes the page's loading progress to its progress listener.
 */
public final class FullScreenChromeClient extends WebChromeClient {
    public final FullScreenInnerWebView webView;

    public FullScreenChromeClient(FullScreenInnerWebView webView) {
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
