/*
 * Turns end-card web view lifecycle callbacks into analytics events, mostly through TrackManager,
 * with each event tagged by the companion's MRAID flag ("mraid" or "html") and its end-card type.
 * onLoadStart stamps loadStartTime, and onAdClosed and the load-failure reports later use it to
 * compute durations. The loaded and loadFailed flags are shared by onAdClosed, onLoadError and
 * onRenderProcessGone, so a lost render process reports a load failure only if neither success nor
 * failure was recorded first. Most handlers catch any exception and log it rather than let it
 * reach the web view caller.
 */
package com.vallania.sdk.base.common.endcard;

import android.os.Build;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.ads.banner.ErrorMessageFormatter;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;

import java.util.Locale;

public class EndCardWebViewComponent implements EndCardWebViewListener
{

    /**
     * Every tracking handler reads getEndCardMraid (1 means MRAID, any other value is reported as
     * "html") and getEndCardType from this object afresh on each call.
     */
    public final Companion companion;
    public final AdResponse adResponse;

    public final ComponentContext adContext;


    /**
     * Set by onLoadError and onRenderProcessGone and never cleared here, so one instance serves a
     * single load attempt.
     */
    public boolean loadFailed = false;
    /**
     * Set only in onAdClosed, which is where this class records end-card load success.
     */
    public boolean loaded = false;
    /**
     * Milliseconds from SystemClock.elapsedRealtime, set in onLoadStart; if onLoadStart never ran
     * it stays 0 and any duration equals the time since boot.
     */
    public long loadStartTime;

    public EndCardWebViewComponent(Companion companion, AdResponse adResponse, ComponentContext adContext) {
        this.companion = companion;
        this.adContext = adContext;
        this.adResponse = adResponse;
    }

    @Override
    public void onPageStarted(String url) {
        try {
            // Logged under the name onCheckedAuto but fired when a page starts; the started URL
            // goes into the "web_auto" event as auto_url.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  onCheckedAuto url: " + url);
            boolean isMraid = companion.getEndCardMraid() == 1;
            int endCardType = companion.getEndCardType();
            TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "web_auto")
                    .putExtra("web_load_type", isMraid ? "mraid" : "html")
                    .putParam("endcard_webview_type", Integer.valueOf(endCardType))
                    .putExtra("auto_url", url));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardWebViewComponent]  onCheckedAuto Failed: ", e));
        }
    }

    @Override
    public final void onPageFinished(String url) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] onPageFinished ");
            boolean isMraid = companion.getEndCardMraid() == 1;
            int endCardType = companion.getEndCardType();
            TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "web_page_finished")
                    .putExtra("web_load_type", isMraid ? "mraid" : "html")
                    .putParam("endcard_webview_type", Integer.valueOf(endCardType))
                    .putExtra("webview_url", url));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardWebViewComponent]  onPageFinished Failed: ", e));
        }
    }

    @Override
    public final void onRequestFailed(boolean isMainFrame, String message, String url, int errorCode) {
        try {
            // Built with the default locale, e.g. true, -2, "net error", "a.html" gives
            // "isMainFrame:true, errorCode:-2, desc:net error, url:a.html".
            String msg = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s", isMainFrame, errorCode, message, url);
            int endCardType = companion.getEndCardType();
            boolean isMraid = companion.getEndCardMraid() == 1;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  onWebViewReceivedError msg: " + msg);
            TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "webview_received_error")
                    .putExtra("is_main_frame", isMainFrame)
                    .putExtra("error_code", errorCode)
                    .putExtra("web_load_type", isMraid ? "mraid" : "html")
                    .putExtra("describe", message)
                    .putParam("endcard_webview_type", Integer.valueOf(endCardType))
                    .putExtra("webview_url", url));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardWebViewComponent]  onWebViewReceivedError Failed: ", e));
        }
    }

    @Override
    public final void onRequestResult(boolean isMainFrame, String message, String url, int errorCode) {
        try {
            int endCardType = companion.getEndCardType();
            boolean isMraid = companion.getEndCardMraid() == 1;
            String msg;
            msg = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s", isMainFrame, errorCode, message, url);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  onWebViewReceivedHttpError msg: " + msg);
            // Same fields as the received-error event, but under the HTTP error event name.
            TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "webview_received_http_error")
                    .putExtra("is_main_frame", isMainFrame)
                    .putExtra("error_code", errorCode)
                    .putExtra("describe", message)
                    .putExtra("web_load_type", isMraid ? "mraid" : "html")
                    .putParam("endcard_webview_type", Integer.valueOf(endCardType))
                    .putExtra("webview_url", url));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardWebViewComponent]  onWebViewReceivedHttpError Failed: ", e));
        }
    }

    @Override
    public final void onPageError(int primaryError, String certificate, String url) {
        try {
            // The certificate string is reported in the "describe" field and primaryError in
            // "error_code", matching the other error events.
            String msg = String.format(Locale.getDefault(), "primaryError:%d, certificate:%s, url:%s", primaryError, certificate, url);
            int endCardType = companion.getEndCardType();
            boolean isMraid = companion.getEndCardMraid() == 1;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  onWebViewReceivedSSLError msg: " + msg);
            TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "webview_received_ssl_error")
                    .putExtra("error_code", primaryError)
                    .putExtra("describe", certificate)
                    .putParam("endcard_webview_type", endCardType)
                    .putExtra("web_load_type", isMraid ? "mraid" : "html")
                    .putExtra("webview_url", url));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardWebViewComponent]  onWebViewReceivedSSLError Failed: ", e));
        }
    }

    /**
     * Redirects produce no event or state change.
     */
    @Override
    public void onPageRedirect(String url) {

    }

    /**
     * Clicks are not tracked by this listener.
     */
    @Override
    public void onAdClick() {

    }

    @Override
    public final void onAdClosed() {
        try {
            // Setting loaded before tracking means a later render-process loss will not also
            // report a load failure. Example: start at 10,000 and this call at 12,500 gives
            // duration 2,500 ms.
            loaded = true;
            DeveloperLog.LogD("AdView", "callbackAdLoad");
            int endCardType = companion.getEndCardType();
            boolean isMraid = companion.getEndCardMraid() == 1;
            TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "endcard_load_success")
                    .putExtra("web_load_type", isMraid ? "mraid" : "html")
                    .putParam("endcard_webview_type", Integer.valueOf(endCardType))
                    .putExtra("duration", Long.valueOf(SystemClock.elapsedRealtime() - loadStartTime)));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardWebViewComponent]  onLoadStart Failed: ", e));
        }
    }

    @Override
    public void onRenderProcessGone(RenderProcessGoneDetail detail, boolean isShowing) {
        try {
            int endCardType = companion.getEndCardType();
            boolean isMraid = companion.getEndCardMraid() == 1;

            // Reports a failure only for a load still in progress; a load that already succeeded
            // or failed is not reported twice.
            if (!loadFailed && !loaded) {
                String msg = "load failed render process gone error";
                TrackHelper.trackEndcardLoadFailed(companion, msg, loadStartTime, adContext);
            }

            // Set after the check, so a second render-process loss on the same instance skips the
            // failure report but still logs and sends web_render_gone.
            loadFailed = true;
            DeveloperLog.LogD("AdView", "onRenderProcessGone, isShowing: " + isShowing);

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] onRenderProcessGone isShowing: " + isShowing);

            int version = Build.VERSION.SDK_INT;
            if (version >= Build.VERSION_CODES.O) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] onRenderProcessGone isCrash: " + detail.didCrash());
            }
            // Stays "unknown" when detail is null or the platform is below Android O; otherwise
            // "crash" if the renderer crashed and "system" if it did not.
            String status = "unknown";
            if (detail != null && version >= Build.VERSION_CODES.O) {
                status = detail.didCrash() ? "crash" : "system";
            }

            TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "web_render_gone")
                    .putExtra("web_load_type", isMraid ? "mraid" : "html")
                    .putExtra("status", status)
                    .putParam("endcard_webview_type", Integer.valueOf(endCardType))
                    .putExtra("endcard_is_showing", Boolean.valueOf(isShowing)));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardWebViewComponent]  onRenderProcessGone Failed: ", e));
        }
    }

    @Override
    public final void onReady() {

        // Has no try/catch, unlike the tracking handlers, so any exception from trackInvalidMraid
        // reaches the caller.
        TrackHelper.trackInvalidMraid(adResponse, adContext);
    }

    @Override
    public final void onAdRendered() {

    }

    @Override
    public final void onLoadStart() {

        try {
            int endCardType = companion.getEndCardType();
            boolean isMraid = companion.getEndCardMraid() == 1;

            // Stamped before the events are sent, so the success and failure durations measure
            // from this moment. Each start_time below calls currentTimeMillis separately, so the
            // two values can differ slightly.
            loadStartTime = SystemClock.elapsedRealtime();
            TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "endcard_load_start")
                    .putExtra("web_load_type", isMraid ? "mraid" : "html")
                    .putParam("endcard_webview_type", Integer.valueOf(endCardType))
                    .putExtra("start_time", Long.valueOf(System.currentTimeMillis())));

            //web_load
            TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "web_load_start")
                    .putExtra("web_load_type", isMraid ? "mraid" : "html")
                    .putParam("endcard_webview_type", Integer.valueOf(endCardType))
                    .putExtra("start_time", Long.valueOf(System.currentTimeMillis())));

            // Also notifies the tracking API under the name trackAdLoad, after both start events
            // are queued.
            TrackingApiProvider.invokeTracking(adContext, "trackAdLoad");

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardWebViewComponent]  onLoadStart Failed: ", e));
        }
    }

    @Override
    public final void onLoadError(ComponentError error) {
        try {
            // Set first so that a later render-process loss does not send a second failure; a null
            // error throws on getMessage and is caught and logged, still leaving the flag set.
            loadFailed = true;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  callbackAdLoadFailed, error: " + error);
            String msg = error.getMessage();
            // The failure report receives loadStartTime, so it depends on onLoadStart having run
            // earlier for a meaningful duration.
            TrackHelper.trackEndcardLoadFailed(companion, msg, loadStartTime, adContext);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardWebViewComponent]  onLoadStart Failed: ", e));
        }
    }

    @Override
    public void onLoadErrorWithState(ComponentError state, boolean render) {
        // Only logs the state; neither flag changes and no event is tracked.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  callbackAdShowFailed, error: " + state);
    }
}
