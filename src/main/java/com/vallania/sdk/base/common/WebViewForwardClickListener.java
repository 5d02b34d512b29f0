/*
 * Click listener that moves the activity's WebView forward one page. It calls showWebView(false)
 * before navigating and does nothing when there is no WebView or no forward history.
 */
package com.vallania.sdk.base.common;

import android.view.View;

public final class WebViewForwardClickListener implements View.OnClickListener {
    public final DravivanInnerActivity activity;

    public WebViewForwardClickListener(DravivanInnerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.webView != null && activity.webView.canGoForward()) {
            activity.showWebView(false);
            activity.webView.goForward();
        }
    }
}
