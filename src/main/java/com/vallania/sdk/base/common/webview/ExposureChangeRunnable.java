/*
 * Logs, at debug level under the tag AdView, whether a web ad view became visible. Only the client
 * and the visible flag are kept, and running it does nothing else.
 */
package com.vallania.sdk.base.common.webview;

import com.vallania.sdk.base.common.logging.log.DeveloperLog;

public final class ExposureChangeRunnable implements Runnable {

    public final BaseWebViewClient owner;
    public final boolean visible;

    public ExposureChangeRunnable(BaseWebViewClient webViewClient, AdWebView view, boolean isVisible) {
        this.owner = webViewClient;
        this.visible = isVisible;
    }

    @Override
    public final void run() {
        StringBuilder builder = new StringBuilder("webViewExposureChange visible:");
        builder.append(visible);
        DeveloperLog.LogD("AdView", builder.toString());
    }
}
