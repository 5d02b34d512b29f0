/*
 * Receives the outcome of handling a clicked URL for a ClickWebViewClient. On success it closes
 * that client's activity. On failure it loads the URL in the given WebView instead, but only when
 * the URL is an http URL.
 */
package com.vallania.sdk.base.common;

import android.app.Activity;
import android.webkit.WebView;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.webview.WebUtil;

public final class UrlHandlingCallback implements UrlHandlingListener {

    public final String url ;

    public final WebView webView;

    public final ClickWebViewClient clickWebViewClient;

    public UrlHandlingCallback(ClickWebViewClient clickWebViewClient,String url,WebView webView){
        this.clickWebViewClient = clickWebViewClient;
        this.url = url;
        this.webView = webView;
    }

    @Override
    public final void urlHandlingSucceeded(HandleResult successResult) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] urlHandlingSucceeded, successResult = " + successResult);

        // The activity reference can yield null, in which case nothing is finished.
        Activity activity = (Activity) clickWebViewClient.activityRef.get();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public final void urlHandlingFailed(HandleResult failResult) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] urlHandlingFailed, failResult = " + failResult);

        boolean result = false;
        // Non-http URLs are not loaded, so result stays false in the log line below.
        if (ClickWebViewClient.isHttpUrl(url)){
            result = WebUtil.loadUrlSafely(webView,url);
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG  >> [ClickWebViewClient] urlHandlingFailed, webview load url, result = " + result);
    }
}
