/*
 * Runnable that handles an SSL error from a banner web view. It applies the same URL filter as the
 * HTTP error task: non-"http" URLs or tracked hosts only. It logs and tracks the error when a
 * component exists, then claims the shared errorReported flag. Unlike the HTTP task, any SSL error
 * can claim the flag, not only main-frame ones.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.BannerEventHandler;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.CheckUtils;
import com.vallania.sdk.flow.components.TemplateBannerComponent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import java.util.Locale;

public final class ReceivedSslErrorTask implements Runnable {
    public final int errorCode;
    public final String certificate;
    public final String url;
    public final BaseWebViewClient webViewClient;

    public ReceivedSslErrorTask(final BaseWebViewClient webViewClient,
                         final WebView view,
                         final int errorCode,
                         final String certificate,
                         final String url) {

        this.webViewClient = webViewClient;
        this.errorCode = errorCode;
        this.certificate = certificate;
        this.url = url;
    }

    @Override
    public final void run() {
        BannerEventHandler handler = webViewClient.handler;
        // Built before the filter, but used only if this task claims the flag and the config asks
        // for failure.
        String message = "webViewReceivedHttpError primaryError:" + errorCode + " certificate:" + certificate;
        // Errors for http or https URLs with untracked hosts are dropped without tracking or
        // failure.
        if (!url.startsWith("http")
                || CheckUtils.matchHost(url, SettingsHolder.manager.getTrackedHosts())) {
            TemplateBannerComponent component = handler.adView.component;
            if (component != null) {
                String detail = String.format(Locale.getDefault(), "primaryError:%d, certificate:%s, url:%s",
                        errorCode, certificate, url);
                VallaniaLog.log(AdLogEvent.CUSTOM,
                        "    >> [TemplateBannerComponent]  onWebViewReceivedSSLError msg: ".concat(detail));
                TrackManager.getInstance().track(new TrackEvent("webview_received_ssl_error", component.adInfo)
                        .put("error_code", (Object) Integer.valueOf(errorCode))
                        .put("describe", certificate)
                        .put("webview_url", url));
            }
            // First claimant wins: if the load or HTTP error task already claimed the flag,
            // nothing further happens here.
            if (handler.adView.errorReported.compareAndSet(false, true)) {
                AppSettingManager settings = SettingsHolder.manager;
                settings.putBoolean("webViewSslError", false);
                // Only the value 1 fails the load; the setting is written either way once the flag
                // is claimed.
                if (settings.config.failOnSslError == 1) {
                    handler.adView.onLoadFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                }
            }
        }
    }
}
