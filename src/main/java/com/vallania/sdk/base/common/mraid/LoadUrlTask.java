/*
 * Loads a url into an MRAID web view when run, and skips the load if the view was destroyed before
 * the task ran.
 */
package com.vallania.sdk.base.common.mraid;

public final class LoadUrlTask implements Runnable {

    public final MraidWebView webView;
    public final String url;

    public LoadUrlTask(MraidWebView view, String url) {
        this.webView = view;
        this.url = url;
    }

    @Override
    public void run() {
        if (webView.destroyed) {
            return;
        }
        webView.loadUrl(url);
    }
}
