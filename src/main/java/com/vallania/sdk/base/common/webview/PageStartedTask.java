/*
 * Runnable that marks the banner's page as not finished when a new page load starts.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.BannerEventHandler;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;

public final class PageStartedTask implements Runnable {
    public final BaseWebViewClient webViewClient;

    public PageStartedTask(final BaseWebViewClient webViewClient, final WebView view) {
        this.webViewClient = webViewClient;
    }

    @Override
    public final void run() {
        BannerEventHandler handler = webViewClient.handler;
        DeveloperLog.LogD("AdView", "webViewPageStarted");
        handler.adView.pageState.setFinished(false);
    }
}
