/*
 * Runnable that carries one WebView SSL error and, when run, passes it to the banner's listener
 * and may fail the ad. After the isInvalidUrl check it calls onReceivedSslError. Then, when
 * webviewSslError is 1 and errorReported is still false, it reports a render error if the banner
 * is loaded, or a load error otherwise.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdLoadHandler;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class SslErrorRunnable implements Runnable {

    public final BaseWebViewClient owner;
    public final int primaryError;
    public final String certificate;
    public final String url;

    /**
     * The certificate arrives as a string. The WebView argument is not stored.
     */
    public SslErrorRunnable(BaseWebViewClient webViewClient, WebView view, int primaryError, String certificate, String url) {
        this.owner = webViewClient;
        this.primaryError = primaryError;
        this.certificate = certificate;
        this.url = url;
    }

    @Override
    public final void run() {
        AdLoadHandler handler = owner.adView;
        // Uses the same prefix as the HTTP-error message. With primaryError 3 and certificate "c"
        // it reads "webViewReceivedHttpError primaryError:3 certificate:c".
        String message = "webViewReceivedHttpError primaryError:" + primaryError + " certificate:" + certificate;
        // Skipped URLs return after the message is built but before any listener call.
        if (SdkUtil.isInvalidUrl(url, handler.bannerView.delayedTimeout)) {
            return;
        }
        AdWebViewListener listener = handler.bannerView.adWebViewListener;
        if (listener != null) {
            listener.onReceivedSslError(primaryError, certificate, url);
        }
        // There is no main-frame or request-URL check here. With failOnSslError 1, the first SSL
        // error on any resource claims errorReported and fails the ad.
        if (SettingsHolder.manager.response.webviewSslError == 1
                && handler.bannerView.errorReported.compareAndSet(false, true)) {
            if (handler.bannerView.isLoaded()) {
                handler.bannerView.notifyRenderError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                // Returning here stops the load-error report below from also firing.
                return;
            }
            handler.bannerView.notifyLoadError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        }
    }
}
