/*
 * Runnable that records a "web_auto" tracking event for a URL loaded in a banner web view, tagged
 * as "mraid" or "html" from the ad model.
 */
package com.vallania.sdk.base.common.webview;

import com.vallania.sdk.base.common.banner.BannerEventHandler;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.flow.components.TemplateBannerComponent;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

public final class AutoCheckTask implements Runnable {
    public final String url;

    public final BaseWebViewClient webViewClient;

    public AutoCheckTask(final BaseWebViewClient webViewClient,
                         final String url) {

        this.webViewClient = webViewClient;
        this.url = url;
    }

    @Override
    public final void run() {
        // Any exception, including a missing handler or ad view, is swallowed, so the task never
        // fails its caller.
        try {
            BannerEventHandler handler = webViewClient.handler;
            TemplateBannerComponent component = handler.adView.component;
            // Tracks nothing when the banner has no component yet.
            if (component != null) {
                VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  onCheckedAuto url: " + url);
                TrackManager.getInstance().track(new TrackEvent("web_auto", component.adInfo)
                        .put("web_load_type", component.adModel.isMraid() ? "mraid" : "html")
                        .put("auto_url", url));
            }
        } catch (Exception exception) {
        }
    }
}
