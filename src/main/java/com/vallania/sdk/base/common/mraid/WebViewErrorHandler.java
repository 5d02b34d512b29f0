/*
 * Reacts to web view load errors for an MRAID component. It logs the error when the log level
 * allows and drops URLs that start with "http" but contain none of the configured web view hosts.
 * When a banner component is attached, it records a tracking event. On the first error that
 * reaches the final step, if that error is for the main frame, it refreshes settings and, when the
 * error mode is 1, reports a ComponentError to the component.
 */
package com.vallania.sdk.base.common.mraid;

import com.vallania.sdk.base.common.MessageUtils;
import com.vallania.sdk.base.common.banner.BannerComponent;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.CheckUtils;
import com.vallania.sdk.flow.components.TemplateBannerComponent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import java.util.Locale;

public final class WebViewErrorHandler implements ComponentCallback {
    public final MraidComponent mraidView;

    public WebViewErrorHandler(MraidComponent mraidView) {
        this.mraidView = mraidView;
    }

    @Override
    public final void onReceivedError(boolean isMainFrame, String description, String url, int errorCode) {
        final String msg = "Error loading rich media ad content.  Error code:" + errorCode + " Description:" + description;
        // A test of ordinal() >= 1 logs at every level except the enum's first constant.
        if (mraidView.logLevel.ordinal() >= 1) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageUtils.buildMessage("CTAdVieweventLevel: Error, msg: ", msg));
        }
        // The "http" prefix also covers https. For example, an https URL that shares no configured
        // host returns here, so it is neither tracked nor reported. Non-http URLs such as
        // about:blank always go on.
        if (url.startsWith("http") && !CheckUtils.containsAny(url,
                SettingsHolder.instance.getWebViewHosts())) {
            return;
        }

        BannerComponent bannerComponent = mraidView.component;
        if (bannerComponent != null) {
            // The cast requires the attached component to be a TemplateBannerComponent, whose
            // flowContext the tracking event needs.
            TemplateBannerComponent component = ((TemplateBannerComponent) bannerComponent);
            String detailMsg = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s", isMainFrame, errorCode, description, url);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  onWebViewReceivedError msg: " + detailMsg);
            TrackEvent event = new TrackEvent("webview_received_error", component.flowContext)
                    .putParam("is_main_frame", isMainFrame)
                    .putParam("error_code", (Object) errorCode)
                    .putParam("describe", description)
                    .putParam("webview_url", url);
            TrackManager.getInstance().track(event);
        }

        // compareAndSet lets only one call per component ever pass, and the flag is claimed before
        // isMainFrame is tested.
        if (mraidView.webViewErrorFlag.compareAndSet(false, true) && isMainFrame) {
            AppSettingManager appSettingManager = SettingsHolder.instance;
            // The settings are fetched before webViewErrorMode is read, so the check sees whatever
            // that call leaves in settings.
            appSettingManager.fetchSettingsSafely("webViewError", false);
            // Only mode 1 passes msg on through notifyError. Other modes stop after logging and
            // tracking.
            if (appSettingManager.settings.webViewErrorMode == 1) {
                mraidView.notifyError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, msg));
            }
        }
    }
}
