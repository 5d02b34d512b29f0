package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

/**
 * Told of the loading progress (0 to 100) of an InnerWebView.
 */
public interface InnerProgressListener {
    void onProgressChanged(WebView view, int progress);
}
