/*
 * Reports the lifecycle of an end-card WebView as log lines and tracking events. Each callback
 * reads the end-card type and the MRAID-derived load type from the companion, then sends a
 * TrackEventData built on the shared flowContext through EventTracker. Three fields carry state
 * between callbacks: onLoadStart sets startTime, onAdLoaded sets loaded, and onAdLoadFailed or
 * onRenderProcessGone set hasFailed. onRenderProcessGone reads loaded and hasFailed to report a
 * load failure only while the load is still pending. onLoadStart must run before onAdLoaded for
 * the reported duration to make sense. Most callbacks catch every Exception and log it, so
 * tracking failures are not thrown back to the WebView caller.
 */
package com.vallania.sdk.base.common.endcard;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.log;

import android.os.Build;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.banner.ComponentListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEventData;

import java.util.Locale;

/**
 * 结束卡 WebView 事件的监听实现，负责日志与埋点上报
 */
public class EndCardCompanionComponent implements ComponentListener {

    /**
     * Source of the end-card type and end-card MRAID data that tag every tracked event.
     */
    public final Companion companion;
    public final AdResponse adResponse;
    /**
     * Passed into each TrackEventData and TrackHelper call, so all events from this listener share
     * one flow context.
     */
    public final ComponentContext flowContext;
    /**
     * Set by onAdLoadFailed or onRenderProcessGone. Once set, a later render-process loss no
     * longer reports a load failure.
     */
    public boolean hasFailed = false;
    /**
     * Monotonic time in milliseconds from SystemClock.elapsedRealtime(), captured in onLoadStart.
     * It stays 0 until then, so any duration computed before a load start is the raw elapsed time
     * since boot.
     */
    public long startTime;
    /**
     * Set only by onAdLoaded. It tells onRenderProcessGone that the page had already loaded, so
     * losing the renderer is not reported as a load failure.
     */
    public boolean loaded = false;

    /**
     * Stores the references without null checks. A null companion fails inside each callback's try
     * block and is only logged.
     */
    public EndCardCompanionComponent(Companion companion, AdResponse adResponse, ComponentContext flowContext) {
        this.companion = companion;
        this.flowContext = flowContext;
        this.adResponse = adResponse;
    }

    @Override
    public final void onPageFinished(String message) {
        try {
            VallaniaLog.log(CUSTOM, "    >> [EndCardCompanionComponent] onPageFinished ");
            // The load type comes from passing the end card's MRAID data to
            // AdResponse.getMraidType. Every event in this class carries it as web_load_type, and
            // the end-card type is added through putExtra.
            String loadType = AdResponse.getMraidType(companion.getEndCardMraid());
            int endCardType = companion.getEndCardType();
            // The message argument is recorded as the finished page's URL.
            EventTracker.getInstance().track(new TrackEventData(flowContext, "web_page_finished")
                    .put("web_load_type", loadType)
                    .putExtra("endcard_webview_type", endCardType)
                    .put("webview_url", message)
            );
        } catch (Exception e) {
            // Swallowing the exception keeps a tracking failure from propagating out of the
            // WebView callback.
            log(CUSTOM, BannerLogFormatter.format("    >> [EndCardCompanionComponent]  onPageFinished Failed: ", e));
        }
    }

    @Override
    public void onRenderProcessGone(RenderProcessGoneDetail detail, boolean isShowing) {
        try {
            int endCardType = companion.getEndCardType();
            String loadType = AdResponse.getMraidType(companion.getEndCardMraid());
            // A load failure is reported only if nothing has failed yet and onAdLoaded has not
            // run. For example, a crash after a successful load only produces the web_render_gone
            // event below.
            if (!hasFailed) {
                if (!loaded) {
                    TrackHelper.trackEndcardLoadFailed(companion, "load failed render process gone error", startTime, flowContext);
                }
            }
            // Set unconditionally, so a second render-process loss never reports another load
            // failure.
            hasFailed = true;

            DeveloperLog.LogD("AdView", "onRenderProcessGone, isShowing: " + isShowing);
            log(CUSTOM, "    >> [EndCardCompanionComponent] onRenderProcessGone isShowing: " + isShowing);
            int sdkInt = Build.VERSION.SDK_INT;
            // RenderProcessGoneDetail.didCrash() exists only from Android O (API 26), so both uses
            // are guarded by the SDK level and a null check.
            if (sdkInt >= Build.VERSION_CODES.O) {
                if (detail != null) {
                    String msg = "    >> [EndCardCompanionComponent] onRenderProcessGone isCrash: " + detail.didCrash();
                    log(CUSTOM, msg);
                }
            }
            // Stays "unknown" below API 26 or without detail. Otherwise it is "crash" when the
            // renderer crashed and "system" when the system killed it.
            String status = "unknown";
            if (detail != null) {
                if (sdkInt >= Build.VERSION_CODES.O) {
                    status = detail.didCrash() ? "crash" : "system";
                }
            }
            // isShowing is recorded so the loss can be told apart by whether the end card was
            // visible at the time.
            EventTracker.getInstance().track(new TrackEventData(flowContext, "web_render_gone")
                    .put("web_load_type", loadType)
                    .put("status", status)
                    .putExtra("endcard_webview_type", endCardType)
                    .put("endcard_is_showing", isShowing)
            );
        } catch (Exception e) {
            log(CUSTOM, BannerLogFormatter.format("    >> [EndCardCompanionComponent]  onRenderProcessGone Failed: ", e));
        }
    }

    @Override
    public final void onWebViewReceivedError(boolean isMainFrame, String errorCode, String description, int code) {
        try {
            // In this text the int code fills the %d slot, and the two strings fill the desc and
            // url slots in that order.
            String msg = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s",
                    isMainFrame, code, errorCode, description
            );
            int endCardType = companion.getEndCardType();
            String loadType = AdResponse.getMraidType(companion.getEndCardMraid());
            log(CUSTOM, "    >> [EndCardCompanionComponent]  onWebViewReceivedError msg: " + msg);
            // The event stores code as error_code, the errorCode string as describe, and
            // description as webview_url.
            EventTracker.getInstance().track(new TrackEventData(flowContext, "webview_received_error")
                    .put("is_main_frame", isMainFrame)
                    .put("error_code", code)
                    .put("web_load_type", loadType)
                    .put("describe", errorCode)
                    .putExtra("endcard_webview_type", endCardType)
                    .put("webview_url", description)
            );
        } catch (Exception e) {
            log(CUSTOM, BannerLogFormatter.format("    >> [EndCardCompanionComponent]  onWebViewReceivedError Failed: ", e));
        }
    }

    @Override
    public final void onWebViewReceivedHttpError(boolean isMainFrame, String errorCode, String description, int code) {
        try {
            int endCardType = companion.getEndCardType();
            String loadType = AdResponse.getMraidType(companion.getEndCardMraid());
            String msg = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s",
                    isMainFrame, code, errorCode, description
            );
            log(CUSTOM, "    >> [EndCardCompanionComponent]  onWebViewReceivedHttpError msg: " + msg);
            EventTracker.getInstance().track(new TrackEventData(flowContext, "webview_received_http_error")
                    .put("is_main_frame", isMainFrame)
                    .put("error_code", code)
                    .put("describe", errorCode)
                    .put("web_load_type", loadType)
                    .putExtra("endcard_webview_type", endCardType)
                    .put("webview_url", description)
            );
        } catch (Exception e) {
            log(CUSTOM, BannerLogFormatter.format("    >> [EndCardCompanionComponent]  onWebViewReceivedHttpError Failed: ", e));
        }
    }

    @Override
    public final void onWebViewReceivedSSLError(int code, String errorCode, String description) {
        try {
            int endCardType = companion.getEndCardType();
            String loadType = AdResponse.getMraidType(companion.getEndCardMraid());
            // The same argument layout is used for SSL errors. The int code is logged as
            // primaryError, errorCode as certificate and description as url.
            String msg = String.format(Locale.getDefault(), "primaryError:%d, certificate:%s, url:%s",
                    code, errorCode, description
            );
            log(CUSTOM, "    >> [EndCardCompanionComponent]  onWebViewReceivedSSLError msg: " + msg);
            EventTracker.getInstance().track(new TrackEventData(flowContext, "webview_received_ssl_error")
                    .put("error_code", code)
                    .put("describe", errorCode)
                    .putExtra("endcard_webview_type", endCardType)
                    .put("web_load_type", loadType)
                    .put("webview_url", description)
            );
        } catch (Exception e) {
            log(CUSTOM, BannerLogFormatter.format("    >> [EndCardCompanionComponent]  onWebViewReceivedSSLError Failed: ", e));
        }
    }

    @Override
    public final void onLoadStart() {
        try {
            int endCardType = companion.getEndCardType();
            String loadType = AdResponse.getMraidType(companion.getEndCardMraid());
            // elapsedRealtime is unaffected by wall-clock changes, so onAdLoaded measures duration
            // from it. For example, a start at 10000 and a load at 12500 report a duration of
            // 2500. The start_time fields below use wall-clock time instead.
            startTime = SystemClock.elapsedRealtime();
            // Two events with identical fields are sent, one end-card specific and one generic web
            // load start, and then the "trackAdLoad" hook is invoked through TrackingApiProvider.
            EventTracker.getInstance().track(new TrackEventData(flowContext, "endcard_load_start")
                    .put("web_load_type", loadType)
                    .putExtra("endcard_webview_type", endCardType)
                    .put("start_time", System.currentTimeMillis()));

            EventTracker.getInstance().track(new TrackEventData(flowContext, "web_load_start")
                    .put("web_load_type", loadType)
                    .putExtra("endcard_webview_type", endCardType)
                    .put("start_time", System.currentTimeMillis()));
            TrackingApiProvider.invoke(flowContext, "trackAdLoad");

        } catch (Exception e) {
            log(CUSTOM, BannerLogFormatter.format("    >> [EndCardCompanionComponent]  onLoadStart Failed: ", e));
        }
    }

    @Override
    public final void onCheckedAuto(String description) {
        try {
            log(CUSTOM, "    >> [EndCardCompanionComponent]  onCheckedAuto url: " + description);
            String loadType = AdResponse.getMraidType(companion.getEndCardMraid());
            int endCardType = companion.getEndCardType();
            // description is recorded as auto_url.
            EventTracker.getInstance().track(new TrackEventData(flowContext, "web_auto")
                    .put("web_load_type", loadType).putExtra("endcard_webview_type", endCardType).put("auto_url", description));
        } catch (Exception e) {
            log(CUSTOM, BannerLogFormatter.format("    >> [EndCardCompanionComponent]  onCheckedAuto Failed: ", e));
        }
    }

    /**
     * Close requests produce no log or tracking here.
     */
    @Override
    public void onCloseRequested() {
    }

    @Override
    public void onAdShowFailed(ComponentError error, boolean isShowing) {
        // This call sits outside a try block and sends no tracking event, only a log line.
        log(CUSTOM, "    >> [EndCardCompanionComponent]  callbackAdShowFailed, error: " + error);
    }

    @Override
    public void onUrlChanged(String url) {
    }

    @Override
    public final void onAdLoadFailed(ComponentError error) {
        try {
            // Marking the failure first keeps a later onRenderProcessGone from reporting a second
            // load failure.
            hasFailed = true;
            log(CUSTOM, "    >> [EndCardCompanionComponent]  callbackAdLoadFailed, error: " + error);
            // A null error is reported with an empty message. The failure is measured against the
            // startTime captured in onLoadStart.
            TrackHelper.trackEndcardLoadFailed(companion, error == null ? "" : error.getMessage(), startTime, flowContext);
        } catch (Exception e) {
            log(CUSTOM, BannerLogFormatter.format("    >> [EndCardCompanionComponent]  onLoadStart Failed: ", e));
        }
    }

    @Override
    public final void onAdLoaded() {
        try {
            // Set before any tracking, so even if the tracking below throws, a later
            // render-process loss is not counted as a load failure.
            loaded = true;
            DeveloperLog.LogD("AdView", "callbackAdLoad");
            int endCardType = companion.getEndCardType();
            String loadType = AdResponse.getMraidType(companion.getEndCardMraid());
            // The duration is the elapsed time since onLoadStart, in milliseconds.
            EventTracker.getInstance().track(new TrackEventData(flowContext, "endcard_load_success")
                    .put("web_load_type", loadType)
                    .putExtra("endcard_webview_type", endCardType)
                    .put("duration", SystemClock.elapsedRealtime() - startTime));
        } catch (Exception e) {
            log(CUSTOM, BannerLogFormatter.format("    >> [EndCardCompanionComponent]  onLoadStart Failed: ", e));
        }
    }

    @Override
    public final void onAdShown() {
    }

    @Override
    public final void trackImpression() {
        // An impression here only forwards the ad response and flow context to
        // TrackHelper.trackInvalidMraid, with no try block around it.
        TrackHelper.trackInvalidMraid(adResponse, flowContext);
    }

    @Override
    public final void onStatusChanged(int status) {
    }

    @Override
    public final void onMraidPostSupport() {
        try {
            // The post-support and pre-support hooks both pass the ad response together with the
            // end card's MRAID data.
            TrackHelper.trackMraidPostSupport(flowContext, adResponse, companion.getEndCardMraid());
        } catch (Exception e) {
            log(CUSTOM, BannerLogFormatter.format("    >> [EndCardCompanionComponent]  onMraidPostSupport Failed: ", e));
        }
    }

    @Override
    public final void onMraidPreSupport() {
        try {
            TrackHelper.trackMraidPreSupport(flowContext, adResponse, companion.getEndCardMraid());
        } catch (Exception e) {
            log(CUSTOM, BannerLogFormatter.format("    >> [EndCardCompanionComponent]  onMraidPreSupport Failed: ", e));
        }
    }

}
