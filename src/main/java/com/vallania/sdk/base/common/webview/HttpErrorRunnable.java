/*
 * Runnable that carries one WebView HTTP error and, when run, passes it to the banner's listener
 * and may fail the ad. It reads the banner view through owner.adView and skips URLs that
 * SdkUtil.isInvalidUrl rejects. It then calls onReceivedHttpError and may report a render error if
 * the banner is loaded, or a load error if not. Two separate checks can each report, and only the
 * second is gated by the errorReported flag that the other error tasks also use.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdLoadHandler;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerAdView;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class HttpErrorRunnable implements Runnable {

    public final BaseWebViewClient owner;
    public final boolean isMainFrame;
    public final int statusCode;
    public final String description;
    public final String failingUrl;

    /**
     * The view argument is not stored. Only the client and the error details are kept.
     */
    public HttpErrorRunnable(BaseWebViewClient webViewClient, WebView view, boolean isMainFrame,
                             int statusCode, String description, String url) {
        this.owner = webViewClient;
        this.isMainFrame = isMainFrame;
        this.statusCode = statusCode;
        this.description = description;
        this.failingUrl = url;
    }

    @Override
    public final void run() {
        AdLoadHandler handler = owner.adView;
        // Unlike the received-error task, nothing is logged before this check.
        if (SdkUtil.isInvalidUrl(failingUrl, handler.bannerView.delayedTimeout)) {
            return;
        }
        AdWebViewListener listener = handler.bannerView.adWebViewListener;
        if (listener != null) {
            listener.onReceivedHttpError(isMainFrame, description, failingUrl, statusCode);
        }
        // Built once and used by every report below. For example, status 404 with description "Not
        // Found" gives "webViewReceivedHttpError :404 Description:Not Found".
        String message = "webViewReceivedHttpError :" + statusCode + " Description:" + description;
        BannerAdView bannerView;
        // Only an error on the requested URL while loading fails the ad: a render error once
        // loaded, otherwise a load error.
        if (failingUrl.equals(handler.bannerView.loadedUrl) && (bannerView = handler.bannerView).delayedTimeout) {
            if (bannerView.isLoaded()) {
                handler.bannerView.notifyRenderError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
            } else {
                handler.bannerView.notifyLoadError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
            }
        }
        // The compare-and-set runs last, so only a main-frame HTTP error with failOnHttpError
        // enabled claims the flag.
        if (isMainFrame && SettingsHolder.manager.response.webviewHttpError == 1
                && handler.bannerView.errorReported.compareAndSet(false, true)) {
            // By this point the flag is set, so a later error task on the same banner cannot pass
            // its own compare-and-set.
            if (handler.bannerView.isLoaded()) {
                handler.bannerView.notifyRenderError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                return;
            }
            handler.bannerView.notifyLoadError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        }
    }
}
