package com.vallania.sdk.base.common.mraid;

import android.app.Activity;

import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.base.common.webview.ClickThrottledWebViewClient;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.TemplateBannerComponent;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * Routes a URL either to the in-app browser dialog (not external and browserEnabled) or to click
 * handling, which is throttled and auto-checked before callbackAdClick.
 */
public final class UrlOverrideTask implements Runnable {
    public final boolean external;
    public final String url;
    public final MraidComponent owner;

    public UrlOverrideTask(MraidComponent owner, boolean external, String url) {
        this.owner = owner;
        this.external = external;
        this.url = url;
    }

    @Override public final void run() {
        MraidComponent mraidComponent;
        if (!this.external && (mraidComponent = this.owner).browserEnabled) {
            String localUrl = this.url;
            Activity localActivity = mraidComponent.getActivity();
            if (localActivity == null) {
                mraidComponent.reportError(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL,
                        "openInternalBrowser current activity is null"));
            } else {
                BrowserDialog localDialog = mraidComponent.browserDialog;
                // Only one browser dialog per component; later URLs are loaded into the existing
                // dialog.
                if (localDialog == null) {
                    mraidComponent.browserDialog = new BrowserDialog(localActivity, localUrl,
                            new BrowserDialogListener(mraidComponent));
                } else {
                    // reuse the existing dialog and load the newly requested page
                    localDialog.webView.stopLoading();
                    localDialog.webView.clearHistory();
                    localDialog.webView.loadUrl(localUrl);
                }

                // Shows the dialog only if it is hidden, so a second show is avoided when it is
                // already open.
                if (!mraidComponent.browserDialog.isShowing()) {
                    mraidComponent.browserDialog.show();
                }
            }
        } else {
            mraidComponent = this.owner;
            MraidWebView webView;
            if (mraidComponent.useSecondaryWebView) {
                webView = mraidComponent.secondaryWebView;
            } else {
                webView = mraidComponent.webView;
            }

            // Throttling and the auto check apply only when both webView and adResponse are set,
            // and the check is on webView even when the secondary view is in use. Otherwise the
            // URL goes straight to callbackAdClick.
            if (mraidComponent.webView != null &&
                    mraidComponent.adResponse != null) {

                ClickThrottledWebViewClient localWebViewClient = (ClickThrottledWebViewClient) webView.getWebViewClient();

                String localUrl = this.url;


                AdResponse adResponse = this.owner.adResponse;

                DeveloperLog.LogE("shouldOverrideUrlLoading url = " + localUrl);
                long currentTimeMillis = System.currentTimeMillis();
                // ignore a click that follows the previous one within a second
                if (currentTimeMillis - localWebViewClient.lastClickTime < 1000L) {
                    return;
                }
                // Only clicks that pass update lastClickTime. Clicks at 5000, 5800 and 6100 ms:
                // 5800 is dropped (800 < 1000) and 6100 passes (1100 after 5000).
                localWebViewClient.lastClickTime = currentTimeMillis;
                // A touched view has its touch timestamp reset to -1, so each touch counts for one
                // click. An untouched navigation with auto 0 is only reported through
                // onCheckedAuto and never reaches callbackAdClick.
                if (((AdWebView) webView).isUserTouched()) {
                    ((AdWebView) webView).setViewTouchTimestamp(-1L);
                } else if (adResponse == null || adResponse.getAuto() == 0) {
                    localWebViewClient.onCheckedAuto(localUrl);
                    return;
                }

            }

            mraidComponent = this.owner;

            String localUrl = this.url;

            TemplateBannerComponent componentCallback = (TemplateBannerComponent) mraidComponent.bannerComponent;
            if (componentCallback != null) {
                componentCallback.callbackAdClick(localUrl);
            }
        }
    }
}
