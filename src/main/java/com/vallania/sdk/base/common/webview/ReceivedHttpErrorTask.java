/*
 * Runnable that handles an HTTP error from a banner web view. Errors pass only for URLs that don't
 * start with "http" or whose host is in the tracked list; they are logged and tracked when a
 * component exists. A main-frame error may then claim the errorReported flag it shares with the
 * load and SSL error tasks, and fails the banner load only if the config asks for it.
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

public final class ReceivedHttpErrorTask implements Runnable {
    public final boolean isMainFrame;
    public final int errorCode;
    public final String description;
    public final String url;
    public final BaseWebViewClient webViewClient;

    public ReceivedHttpErrorTask(final BaseWebViewClient webViewClient,
                          final WebView view,
                          final boolean isMainFrame,
                          final int errorCode,
                          final String description,
                          final String url) {

        this.webViewClient = webViewClient;
        this.isMainFrame = isMainFrame;
        this.errorCode = errorCode;
        this.description = description;
        this.url = url;
    }

    @Override
    public final void run() {
        BannerEventHandler handler = webViewClient.handler;
        // URLs without an "http" prefix always pass; http and https URLs pass only when their host
        // matches a tracked host. Errors that fail this check are dropped entirely, including the
        // failure path below.
        if (!url.startsWith("http")
                || CheckUtils.matchHost(url, SettingsHolder.manager.getTrackedHosts())) {
            TemplateBannerComponent component = handler.adView.component;
            if (component != null) {
                // Formatted with the default locale, so the numbers in the log follow the device's
                // locale.
                String detail = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s",
                        isMainFrame, errorCode, description, url);
                VallaniaLog.log(AdLogEvent.CUSTOM,
                        "    >> [TemplateBannerComponent]  onWebViewReceivedHttpError msg: ".concat(detail));
                TrackManager.getInstance().track(new TrackEvent("webview_received_http_error", component.adInfo)
                        .put("is_main_frame", Boolean.valueOf(isMainFrame))
                        .put("error_code", (Object) Integer.valueOf(errorCode))
                        .put("describe", description)
                        .put("webview_url", url));
            }
            // Built whether or not a component exists, so the failure path works without tracking.
            String message = "webViewReceivedHttpError :" + errorCode + " Description:" + description;
            // The flag is shared with the load and SSL error tasks and is claimed only for
            // main-frame errors.
            if (isMainFrame && handler.adView.errorReported.compareAndSet(false, true)) {
                AppSettingManager settings = SettingsHolder.manager;
                // Written once per claimed flag, whatever the config says.
                settings.putBoolean("webViewHttpError", false);
                // Only the value 1 fails the load; with any other value the flag stays claimed, so
                // later errors reported through the shared flag cannot fail it either.
                if (settings.config.failOnHttpError == 1) {
                    handler.adView.onLoadFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                }
            }
        }
    }
}
