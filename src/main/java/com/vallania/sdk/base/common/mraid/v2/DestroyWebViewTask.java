package com.vallania.sdk.base.common.mraid.v2;

/**
 * Destroys a frozen MraidWebView after its delay.
 */
public final class DestroyWebViewTask implements Runnable {
    public final MraidWebView webView;

    public DestroyWebViewTask(MraidWebView webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.destroyWebView();
    }
}
