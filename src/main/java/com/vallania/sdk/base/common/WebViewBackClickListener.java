/*
 * Click listener that moves the activity's WebView back one page. It calls showWebView(false)
 * before navigating and does nothing when there is no WebView or no back history.
 */
package com.vallania.sdk.base.common;

import android.view.View;

public final class WebViewBackClickListener implements View.OnClickListener {
    public final DravivanInnerActivity activity;

    public WebViewBackClickListener(DravivanInnerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.webView != null && activity.webView.canGoBack()) {
            activity.showWebView(false);
            activity.webView.goBack();
        }
    }
}
