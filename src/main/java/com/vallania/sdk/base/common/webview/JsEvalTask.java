package com.vallania.sdk.base.common.webview;

/**
 * Runs a "javascript:" URL in the web view.
 */
public final class JsEvalTask implements Runnable {
    public final AdWebView webView;
    public final String script;

    public JsEvalTask(AdWebView webView, String script) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public void run() {
        webView.loadUrl(script);
    }
}
