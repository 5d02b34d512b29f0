/*
 * Turns callbacks from an end card web view into tracking events and log lines, and tags most
 * events with the companion's end card type and its MRAID load type. onLoadStart records a
 * monotonic start time. callbackAdLoad uses that time for the success duration, and it is also
 * passed to the load-failed tracker. The loadFailed and loadSucceeded flags are shared between the
 * load callbacks and onRenderProcessGone, so losing the render process reports a load failure only
 * when neither outcome has been recorded yet. Most callbacks wrap their work in a try/catch that
 * logs any exception instead of letting it reach the web view caller.
 */
package com.vallania.sdk.base.common.endcard;

import android.os.Build;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.banner.AdComponent;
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

/**
 * Holds the companion, response and context that every tracking call needs; several AdComponent
 * callbacks are left empty here.
 */
public class EndCardWebViewComponent implements AdComponent {
    public final ComponentContext context;
    public final AdResponse response;
    /**
     * Source of the end card type and the end card MRAID value that most events carry.
     */
    public final Companion ad;
    /**
     * Set by callbackAdLoadFailed and onRenderProcessGone, and read only by onRenderProcessGone to
     * avoid reporting a second load failure.
     */
    public boolean loadFailed = false;
    /**
     * Set by callbackAdLoad so a later render process loss is not counted as a load failure.
     */
    public boolean loadSucceeded = false;
    /**
     * Milliseconds from SystemClock.elapsedRealtime, stays 0 until onLoadStart runs; a duration
     * taken before then equals the whole time since boot.
     */
    public long loadStartTime;

    /**
     * References are stored as given with no null checks; a null ad shows up as an exception
     * caught and logged inside the callbacks that read it.
     */
    public EndCardWebViewComponent(Companion ad, AdResponse response,
                                   ComponentContext context) {
        this.ad = ad;
        this.context = context;
        this.response = response;
    }
    @Override
    public final void onPageFinished(String s) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] onPageFinished ");
            // The load type is derived from the end card MRAID value and recomputed on each
            // callback, so every event reflects the companion's current values.
            String mraidType = AdResponse.getMraidType(ad.getEndCardMraid());
            int endCardType = ad.getEndCardType();
            // endcard_webview_type goes through putExtra while the other fields go through
            // putParam.
            TrackManager.getInstance().trackEvent(new TrackEventData(context, "web_page_finished")
                    .putParam("web_load_type", mraidType)
                    .putExtra("endcard_webview_type", endCardType)
                    .putParam("webview_url", s));

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent]  " +
                    "onPageFinished Failed: ", e));
        }
    }

    @Override
    public final void onInvalidMraid() {
        // The only callback without a try/catch, so an exception from TrackHelper propagates to
        // the caller.
        TrackHelper.trackInvalidMraid(this.response, this.context);
    }

    @Override
    public final void onCheckedAuto(String s) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  onCheckedAuto url: " + s);
            String mraidType = AdResponse.getMraidType(ad.getEndCardMraid());
            int endCardType = ad.getEndCardType();
            TrackManager.getInstance().trackEvent(new TrackEventData(context, "web_auto")
                    .putParam("web_load_type", mraidType)
                    .putExtra("endcard_webview_type", endCardType)
                    .putParam("auto_url", s));

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent]  " +
                    "onCheckedAuto Failed: ", e));
        }
    }

    @Override
    public void onAdShown() {

    }

    @Override
    public final void onWebViewReceivedHttpError(boolean isMainFrame, String description, String url, int errorCode) {
        try {
            // The formatted message only feeds the log line; the event carries the raw fields. For
            // example, a main frame 404 logs "isMainFrame:true, errorCode:404, desc:..., url:...".
            String msg = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s", isMainFrame, errorCode, description, url);
            int endCardType = ad.getEndCardType();
            String mraidType = AdResponse.getMraidType(ad.getEndCardMraid());
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  onWebViewReceivedHttpError msg: " + msg);
            TrackManager.getInstance().trackEvent(new TrackEventData(context, "webview_received_http_error")
                    .putParam("is_main_frame", isMainFrame)
                    .putParam("error_code", errorCode)
                    .putParam("describe", description)
                    .putParam("web_load_type", mraidType)
                    .putExtra("endcard_webview_type", endCardType)
                    .putParam("webview_url", url));

        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent]  " +
                    "onWebViewReceivedHttpError Failed: ", ex));
        }
    }

    @Override
    public final void onWebViewReceivedError(boolean isMainFrame, String description, String url, int errorCode) {
        try {
            // Same fields as the HTTP error path but sent under a separate event name so network
            // errors and HTTP status errors can be told apart.
            String msg = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s", isMainFrame, errorCode, description, url);
            int endCardType = ad.getEndCardType();
            String mraidType = AdResponse.getMraidType(ad.getEndCardMraid());
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  onWebViewReceivedError msg: " + msg);

            TrackManager.getInstance().trackEvent(new TrackEventData(context, "webview_received_error")
                    .putParam("is_main_frame", isMainFrame)
                    .putParam("error_code", errorCode)
                    .putParam("web_load_type", mraidType)
                    .putParam("describe", description)
                    .putExtra("endcard_webview_type", endCardType)
                    .putParam("webview_url", url));
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent]  " +
                    "onWebViewReceivedError Failed: ", ex));
        }
    }

    @Override
    public final void onWebViewReceivedSSLError(int primaryError, String certificate, String url) {
        try {
            // The certificate text is reported under "describe" and primaryError under
            // "error_code", so SSL events share field names with the other error events.
            String msg = String.format(Locale.getDefault(), "primaryError:%d, certificate:%s, url:%s", primaryError, certificate, url);
            int endCardType = ad.getEndCardType();
            String mraidType = AdResponse.getMraidType(ad.getEndCardMraid());
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  onWebViewReceivedSSLError msg: " + msg);
            TrackManager.getInstance().trackEvent(new TrackEventData(context, "webview_received_ssl_error")
                    .putParam("error_code", primaryError)
                    .putParam("describe", certificate)
                    .putExtra("endcard_webview_type", endCardType)
                    .putParam("web_load_type", mraidType)
                    .putParam("webview_url", url));

        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent] " +
                    " onWebViewReceivedSSLError Failed: ", ex));
        }
    }

    @Override
    public final void onMraidPreSupport() {
        try {
            // The end card MRAID value is passed along so the pre-support event is attributed to
            // the end card rather than the main creative.
            TrackHelper.trackMraidPreSupport(this.context, this.response, this.ad.getEndCardMraid());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent]  " +
                    "onMraidPreSupport Failed: ", e));
        }
    }

    @Override
    public final void onMraidPostSupport() {
        try {
            TrackHelper.trackMraidPostSupport(this.context, this.response, this.ad.getEndCardMraid());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent]  " +
                    "onMraidPostSupport Failed: ", e));
        }
    }

    @Override
    public final void onLoadStart() {
        try {
            int endCardType = ad.getEndCardType();
            String mraidType = AdResponse.getMraidType(ad.getEndCardMraid());
            // elapsedRealtime is monotonic, so the later duration is unaffected by wall-clock
            // changes; the start_time fields below use wall-clock time for reporting.
            loadStartTime = SystemClock.elapsedRealtime();
            // Two events with the same parameters are sent, one end card specific and one generic
            // web load; each reads currentTimeMillis separately, so their start times may differ
            // slightly.
            TrackManager.getInstance().trackEvent(new TrackEventData(context, "endcard_load_start")
                    .putParam("web_load_type", mraidType)
                    .putExtra("endcard_webview_type", endCardType)
                    .putParam("start_time", System.currentTimeMillis()));
            TrackManager.getInstance().trackEvent(new TrackEventData(context, "web_load_start")
                    .putParam("web_load_type", mraidType)
                    .putExtra("endcard_webview_type", endCardType)
                    .putParam("start_time", System.currentTimeMillis()));

            // Runs only after both events were sent; if either trackEvent call throws, this API
            // call is skipped.
            TrackingApiProvider.callApi(this.context, "trackAdLoad");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent]  " +
                    "onLoadStart Failed: ", e));
        }
    }

    @Override
    public void onOpenUrl(String url) {

    }

    @Override
    public void onRenderProcessGone(RenderProcessGoneDetail detail, boolean isShowing) {
        try {
            int endCardType = ad.getEndCardType();
            String mraidType = AdResponse.getMraidType(ad.getEndCardMraid());
            // report a load failure only if none was reported and the end card never finished loading
            if (!loadFailed && !loadSucceeded) {
                TrackHelper.trackEndcardLoadFailed(ad, "load failed render process gone error", loadStartTime, this.context);
            }
            // Set unconditionally so a later render loss or repeat callback here does not report
            // another load failure.
            loadFailed = true;
            DeveloperLog.LogD("AdView", "onRenderProcessGone, isShowing: " + isShowing);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] onRenderProcessGone isShowing: " + isShowing);
            // RenderProcessGoneDetail.didCrash is only available from API 26, hence the version
            // and null guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] onRenderProcessGone isCrash: " + detail.didCrash());
            }
            // The status is "unknown" when detail is null or the API is below 26, "crash" when the
            // renderer crashed, and otherwise "system".
            TrackManager.getInstance().trackEvent(new TrackEventData(this.context, "web_render_gone")
                    .putParam("web_load_type", mraidType)
                    .putParam("status", detail == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O? "unknown" : (detail.didCrash()? "crash" : "system"))
                    .putExtra("endcard_webview_type", endCardType)
                    .putParam("endcard_is_showing", isShowing));

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent]  " +
                    "onRenderProcessGone Failed: ", e));
        }
    }

    @Override
    public void callbackAdShowFailed(ComponentError error, boolean isShowing) {
        // Only logged; no event is tracked and neither load flag changes.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  callbackAdShowFailed, error: " + error);
    }

    @Override
    public final void onProgressChanged(int progress) {

    }

    @Override
    public final void callbackAdLoadFailed(ComponentError error) {
        try {
            // The flag is set but not checked here, so each call tracks a failure, even after a
            // render process loss has already reported one.
            loadFailed = true;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]  callbackAdLoadFailed, error: " + error);
            // Falls back to an empty message when no error object is given.
            String errMsg = "";
            if (error != null) {
                errMsg = error.getMessage();
            }
            // loadStartTime is 0 if onLoadStart never ran.
            TrackHelper.trackEndcardLoadFailed(ad, errMsg, loadStartTime, this.context);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent]  " +
                    "onLoadStart Failed: ", e));
        }
    }

    @Override
    public final void callbackAdLoad() {
        try {
            // Set before the tracking work, so even if tracking throws, a later render loss will
            // not be reported as a load failure.
            loadSucceeded = true;
            DeveloperLog.LogD("AdView", "callbackAdLoad");
            int endCardType = ad.getEndCardType();
            String mraidType = AdResponse.getMraidType(ad.getEndCardMraid());
            // Duration is the elapsed time since onLoadStart; for example, a start at 10000 ms and
            // a load at 12500 ms reports 2500.
            TrackManager.getInstance().trackEvent(new TrackEventData(context, "endcard_load_success")
                    .putParam("web_load_type", mraidType)
                    .putExtra("endcard_webview_type", endCardType)
                    .putParam("duration", SystemClock.elapsedRealtime() - loadStartTime));

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent]  " +
                    "onLoadStart Failed: ", e));
        }
    }

    @Override
    public final void onAdClicked() {

    }
}
