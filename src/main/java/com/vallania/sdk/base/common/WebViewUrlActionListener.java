/*
 * Turns UrlHandler results back into actions on the browser screen that raised the navigation.
 */
package com.vallania.sdk.base.common;

import android.webkit.WebView;

/**
 * 链接交由内嵌浏览器处理时在当前 webView 中加载，否则关闭浏览器
 */
public final class WebViewUrlActionListener implements UrlActionListener {
    public final WebView webView;
    public final BrowserWebViewClient client;

    public WebViewUrlActionListener(BrowserWebViewClient in_client, WebView in_webView) {
        client = in_client;
        webView = in_webView;
    }

    @Override
    public void onUrlHandled(String url, UrlAction action) {
        // Any handled action other than OPEN_IN_APP_BROWSER closes the browser, unless the client
        // has none.
        if(action.equals(UrlAction.OPEN_IN_APP_BROWSER)){
            webView.loadUrl(url);
        } else {
            if(client.browser != null) {
                client.browser.finish();
            }
        }
    }

    /**
     * Does nothing, so handleUrl returns false and the WebView loads the URL itself.
     */
    @Override
    public void onUrlFallback(final String url, final UrlAction action) {

    }

}
