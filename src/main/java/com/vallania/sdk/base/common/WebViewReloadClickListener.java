/*
 * Click listener that resets the activity's progress to 0, reloads its WebView, then calls
 * showWebView(false), in that order.
 */
package com.vallania.sdk.base.common;

import android.view.View;

public final class WebViewReloadClickListener implements View.OnClickListener {
    public final DravivanInnerActivity activity;

    public WebViewReloadClickListener(DravivanInnerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.updateProgress(0);
        activity.webView.reload();
        activity.showWebView(false);
    }
}
