package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

/**
 * WebUtil under the name the template layers use.
 */
public abstract class WebViewUrlLoader extends WebUtil {

    public static boolean loadUrl(WebView webView, String url) {
        return loadUrlSafely(webView, url);
    }
}
