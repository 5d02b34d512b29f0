package com.vallania.sdk.base.common.webview;

/**
 * Tells the loaded page that the SDK has loaded it (javascript:loadAd()).
 */
public final class LoadWebViewTask implements Runnable {
    public final AdWebView webView;

    public LoadWebViewTask(AdWebView webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        if (webView != null) {
            webView.loadUrl("javascript:loadAd()");
        }
    }
}
