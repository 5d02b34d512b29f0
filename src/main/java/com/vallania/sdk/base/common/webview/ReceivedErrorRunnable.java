/*
 * Handles a WebView load error for a banner: it logs the error, drops it when SdkUtil.isInvalidUrl
 * rejects the failing URL, and otherwise passes it to the listener. It may then notify the banner
 * of a render error if the ad is already loaded, or a load error if not. This happens first for an
 * error on the loaded URL when delayedTimeout is set, then for the first main-frame error when the
 * shared webviewError setting is 1.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdLoadHandler;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerAdView;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class ReceivedErrorRunnable implements Runnable {

    public final BaseWebViewClient owner;
    public final boolean isMainFrame;
    public final int errorCode;
    public final String description;
    public final String failingUrl;

    public ReceivedErrorRunnable(BaseWebViewClient webViewClient, WebView view, boolean isMainFrame,
                                 int errorCode, String description, String url) {
        this.owner = webViewClient;
        this.isMainFrame = isMainFrame;
        this.errorCode = errorCode;
        this.description = description;
        this.failingUrl = url;
    }

    @Override
    public final void run() {
        AdLoadHandler handler = owner.adView;
        String message = "webViewReceivedError :" + errorCode + " Description:" + description;
        DeveloperLog.LogE(message);
        // The result also depends on the banner's delayedTimeout flag, which is passed alongside
        // the URL.
        if (SdkUtil.isInvalidUrl(failingUrl, handler.bannerView.delayedTimeout)) {
            return;
        }
        AdWebViewListener listener = handler.bannerView.adWebViewListener;
        if (listener != null) {
            listener.onReceivedError(isMainFrame, description, failingUrl, errorCode);
        }
        BannerAdView bannerView;
        // bannerView is assigned only when the URLs match, and the delayedTimeout check reads it.
        if (failingUrl.equals(handler.bannerView.loadedUrl) && (bannerView = handler.bannerView).delayedTimeout) {
            if (bannerView.isLoaded()) {
                handler.bannerView.notifyRenderError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
            } else {
                handler.bannerView.notifyLoadError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
            }
        }
        // The compare-and-set runs after the main-frame check. The first main-frame error claims
        // the flag even when failOnWebError is not 1.
        if (isMainFrame && handler.bannerView.errorReported.compareAndSet(false, true)
                && SettingsHolder.manager.response.webviewError == 1) {
            // isLoaded picks the kind of error. For example, a failure after the ad has loaded
            // goes to notifyRenderError and returns; a failure before that goes to
            // notifyLoadError.
            if (handler.bannerView.isLoaded()) {
                handler.bannerView.notifyRenderError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                return;
            }
            handler.bannerView.notifyLoadError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        }
    }
}
