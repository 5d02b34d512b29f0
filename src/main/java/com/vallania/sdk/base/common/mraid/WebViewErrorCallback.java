/*
 * Handles WebView load errors for an MRAID controller: always logs them, forwards them to the
 * listener unless the URL is in the controller's invalid list, and reports at most one error as a
 * ComponentError.
 */
package com.vallania.sdk.base.common.mraid;

import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class WebViewErrorCallback implements WebViewCallback {

    public final MraidWebView controller;

    public WebViewErrorCallback(MraidWebView owner) {
        controller = owner;
    }

    public void onWebViewError(boolean forMainFrame, String description, String url, int errorCode) {
        String error = "webViewReceivedError :" + errorCode + " Description:" + description;
        controller.logError(error);
        if (SdkUtil.isInvalidUrl(url, controller.invalidUrls)) {
            return;
        }
        if (controller.listener != null) {
            controller.listener.onReceivedError(forMainFrame, description, url, errorCode);
        }
        // The flag flips on the first error that reaches here, even if the frame or mode check
        // below then fails, so a subframe error blocks any later main-frame report while it stays
        // true.
        if (controller.errorReported.compareAndSet(false, true)) {
            if (forMainFrame && SdkSettings.instance.config.webErrorMode == 1) {
                // Interstitials report through the display-error path and other formats through
                // the general one.
                if (controller.isInterstitial()) {
                    controller.notifyErrorOnDisplay(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, error));
                } else {
                    controller.notifyError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, error));
                }
            }
        }
    }
}
