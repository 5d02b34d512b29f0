/*
 * Runs an MRAID ad's request to open a url against a shared MraidAdView. If the request does not
 * come from the internal browser and the controller is in dialog mode, the url is shown in a
 * browser dialog that is stored on the controller and reused. Otherwise the url goes through the
 * current web view's client and then to the ad listener. Urls picked in the dialog come back with
 * internalBrowser set, so they skip the dialog branch.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.webview.BaseAdWebViewClient;
import com.vallania.sdk.flow.model.ComponentError;

public final class OpenUrlTask implements Runnable {

    public final MraidAdView controller;
    public final boolean internalBrowser;
    public final String url;

    public OpenUrlTask(MraidAdView controller, boolean internalBrowser, String url) {
        this.controller = controller;
        this.internalBrowser = internalBrowser;
        this.url = url;
    }

    @Override
    public void run() {
        if (!internalBrowser && controller.dialogMode) {
            Activity activity = controller.getActivity();
            if (activity == null) {
                controller.notifyError(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "openInternalBrowser current activity is null"));
                return;
            }
            MraidDialog dialog = controller.browserDialog;
            if (dialog == null) {
                // The dialog is created once and kept on the controller, so later requests take
                // the reuse branch below.
                controller.browserDialog = new MraidDialog(activity, url, new InternalBrowserListener(controller));
            } else {
                // reuse the existing dialog: reset it and load the newly requested url
                dialog.webView.stopLoading();
                dialog.webView.clearHistory();
                dialog.webView.loadUrl(url);
            }
            if (!controller.browserDialog.isShowing()) {
                controller.browserDialog.show();
            }
            return;
        }
        MraidWebView webView = controller.inlineMode ? controller.expandedWebView : controller.webView;
        if (controller.webView != null && controller.baseUrl != null) {
            BaseAdWebViewClient webViewClient = webView.getWebViewClient();
            // A false result from the client ends the task without notifying the listener.
            if (!webViewClient.shouldOverrideUrl(webView, url, controller.baseUrl, controller.getPageIndex())) {
                return;
            }
        }
        AdWebViewListener listener = controller.adListener;
        if (listener != null) {
            listener.onOpenUrl(url);
        }
    }
}
