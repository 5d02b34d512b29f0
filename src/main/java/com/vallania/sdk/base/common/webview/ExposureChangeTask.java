/*
 * Writes a WebView exposure change and its visibility flag to the developer log under the "AdView"
 * tag; the WebView passed to the constructor is not kept.
 */
package com.vallania.sdk.base.common.webview;

import com.vallania.sdk.base.common.banner.BannerHolder;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;

public final class ExposureChangeTask implements Runnable {
    public final WebClient owner;
    public final boolean visible;

    public ExposureChangeTask(WebClient owner, AdWebView webView, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }

    public final void run() {
        BannerHolder holder = this.owner.holder;
        boolean visible = this.visible;
        DeveloperLog.LogD("AdView", "webViewExposureChange visible:" + visible);
    }
}
