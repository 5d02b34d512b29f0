package com.vallania.sdk.base.common.mraid;

/**
 * Loads a URL into the web view unless it has already been destroyed.
 */
public final class LoadUrlTask implements Runnable {

    public final MraidWebView webView;
    public final String url;

    public LoadUrlTask(MraidWebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }

    @Override
    public final void run() {
        // Checked when the task runs rather than when it is queued, since the view may be
        // destroyed in between.
        if (webView.destroyed) {
            return;
        }
        webView.loadUrl(url);
    }

}
