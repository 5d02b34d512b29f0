package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

/**
 * Told of the loading progress (0 to 100) of an FullScreenInnerWebView.
 */
public interface FullScreenProgressListener {
    void onProgressChanged(WebView view, int progress);
}
