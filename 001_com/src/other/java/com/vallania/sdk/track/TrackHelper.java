/*
 * Builds tracking events for component failures, MRAID support, end-card load and show failures,
 * do-not-track status, exit confirmation, tracking-URL results, and impression and reward API
 * results. Each event is handed to TrackManager.getInstance().trackMetric, which decides whether
 * it is sent. Most helpers wrap building and sending in try/catch and log failures through
 * VallaniaLog rather than passing them to the caller; trackImp and trackReward guard only the
 * reading of the ApiResult. trackUrlNetworkResult alone is gated by isReportEnabled, which reads
 * the track config in SettingsHolder.settings. No state is kept between calls.
 */
package com.vallania.sdk.track;

import android.os.SystemClock;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * Util class for tracking.
 */
public abstract class TrackHelper {

    /**
     * Sends "component_context_null" with neither a response nor a flow context, carrying only the
     * caller's description; any exception while building or sending is logged, not rethrown.
     */
    public static void trackComponentContextNull(String describe) {
        try {
            TrackManager.getInstance().trackMetric(new TrackEvent(null, null, "component_context_null")
                    .put("describe", describe));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TrackHelper]  trackComponentContextNull Failed: ", e));
        }
    }

    public static void trackInvalidMraid(AdResponse mResponse, FlowContext flowContext) {
        try {
            TrackManager.getInstance().trackMetric(new TrackEvent(mResponse, flowContext, "invalid_mraid"));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TrackHelper]  trackInvalidMraid Failed: ", e));
        }
    }

    /**
     * Converts the numeric mraid flag into a web load type string through AdResponse.getMraidType
     * and reports it as "web_load_type" under "mraid_post_support"; trackMraidPreSupport below
     * takes the same steps under "mraid_pre_support".
     */
    public static void trackMraidPostSupport(FlowContext context, AdResponse mResponse, int mraid) {
        try {
            String type = AdResponse.getMraidType(mraid);

            TrackManager.getInstance().trackMetric(new TrackEvent(mResponse, context, "mraid_post_support")
                    .put("web_load_type", type));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TrackHelper]  trackInvalidMraid Failed: ", e));
        }
    }

    public static void trackMraidPreSupport(FlowContext context, AdResponse mResponse, int mraid) {
        try {
            String type = AdResponse.getMraidType(mraid);

            TrackManager.getInstance().trackMetric(new TrackEvent(mResponse, context, "mraid_pre_support")
                    .put("web_load_type", type));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TrackHelper]  trackInvalidMraid Failed: ", e));
        }
    }

    /**
     * Without a companion the event still goes out, with endcard_webview_type 0 and an empty
     * web_load_type. Duration is taken on the SystemClock.elapsedRealtime clock, so loadStartTime
     * must come from that clock: a load started at 10000 that fails at 12500 gives 2500 ms.
     */
    public static void trackEndcardLoadFailed(Companion companion, String errorMsg, long loadStartTime, FlowContext flowContext) {
        int endCardType = 0;
        String webLoadType = "";
        try {
            if (companion != null) {
                endCardType = companion.getEndCardType();
                webLoadType = AdResponse.getMraidType(companion.getEndCardMraid());
            }

            TrackManager.getInstance().trackMetric(new TrackEvent(flowContext, "endcard_load_failed")
                    .put("web_load_type", webLoadType)
                    .putValue("endcard_webview_type", endCardType)
                    .put("error_msg", errorMsg)
                    .put("duration", SystemClock.elapsedRealtime() - loadStartTime));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TrackHelper]  trackEndcardLoadFailed Failed: ", e));
        }
    }

    public static void trackEndcardShowFailed(Companion companion, ComponentError error, FlowContext flowContext) {

        // The start time is read from the flow context under "web_view_load_start_time". If that
        // key is missing or flowContext is null, startTime stays 0, so duration equals
        // milliseconds since boot.
        long startTime = 0L;
        try {
            if (flowContext != null) {
                Object storedStartTime = flowContext.get("web_view_load_start_time");
                if (storedStartTime != null) {
                    // A stored value that is not a Long throws ClassCastException here, which is
                    // logged and ends the method before any event is sent.
                    startTime = (Long) storedStartTime;
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TrackHelper]  trackEndcardShowFailed Failed: ", e));
            return;
        }
        int endCardType = 0;
        String webLoadType = "";
        try {
            if (companion != null) {
                endCardType = companion.getEndCardType();
                webLoadType = AdResponse.getMraidType(companion.getEndCardMraid());
            }

            // error_msg falls back to an empty string when no ComponentError is given; duration
            // uses the same elapsedRealtime difference as trackEndcardLoadFailed.
            TrackManager.getInstance().trackMetric(new TrackEvent(flowContext, "endcard_show_failed")
                    .put("web_load_type", webLoadType)
                    .putValue("endcard_webview_type", endCardType)
                    .put("error_msg", error != null ? error.getMessage() : "")
                    .put("duration", SystemClock.elapsedRealtime() - startTime));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TrackHelper]  trackEndcardShowFailed Failed: ", e));
        }
    }

    /**
     * Reports "component_execute_exception" with the flow context but no response, plus the
     * caller's description.
     */
    public static void trackExecuteException(FlowContext context, String describe) {
        try {
            TrackManager.getInstance().trackMetric(new TrackEvent(null, context, "component_execute_exception")
                    .put("describe", describe));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TrackHelper]  trackExecuteException Failed: ", e));
        }
    }

    /**
     * The flag is sent as the string "true" or "false" under "describe". "dnt_status" is a metric
     * event, so TrackManager skips its type filter and trackingEnabled check for it, but the event
     * is still dropped while DNT is enabled in settings.
     */
    public static void trackDntStatus(boolean enabled) {
        try {
            TrackManager.getInstance().trackMetric(new TrackEvent(null, null, "dnt_status")
                    .put("describe", enabled ? "true" : "false"));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TrackHelper]  trackDntStatus Failed: ", e));
        }
    }

    /**
     * Both durations are passed through unchanged as values; no unit conversion happens here.
     */
    public static void trackExitConfirmShow(FlowContext context, long jsVideoDuration, long watchDuration) {
        try {
            TrackEvent event = new TrackEvent(context, "exit_confirm_show")
                    .putValue("actual_video_duration", jsVideoDuration)
                    .putValue("watch_duration", watchDuration);

            TrackManager.getInstance().trackMetric(event);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format(">> [TrackHelper] trackExitConfirmShow Failed: ", e));
        }
    }

    /**
     * Reporting counts as enabled only when trackConfig exists and its reportMode is exactly 1; a
     * missing config, any other mode, or an exception such as null settings yields false.
     */
    public static boolean isReportEnabled() {
        try {
            AdSettings settings = SettingsHolder.settings;
            if (settings.trackConfig == null) {
                return false;
            }
            int reportMode = settings.trackConfig.reportMode;
            return reportMode == 1;
        } catch (Exception e) {
            return false;
        }
    }


    public static void trackUrlNetworkResult(FlowContext context, String trackUrl, int retryCount, String type, boolean success, int errorCode, String errorMsg, long duration) {
        // The report-mode gate runs before any event is built, so with reporting off nothing is
        // created or logged.
        if (!isReportEnabled()) {
            return;
        }
        try {
            TrackEvent event = new TrackEvent(context, "track_url_network_result")
                    .put("tracking_status", success)
                    .put("track_url", trackUrl)
                    .put("retry_count", retryCount)
                    .put("duration", duration)
                    .putValue("method", type);

            // The outcome is recorded twice: as the boolean tracking_status above and as the
            // string "success" or "failed" here.
            event = event.putValue("tracking_result", success ? "success" : "failed");

            // Error details are attached only on failure, with a null message sent as an empty
            // string; on success error_code is left out entirely.
            if (!success) {
                event.put("error_code", errorCode)
                        .put("error_msg", errorMsg != null ? errorMsg : "");
            }

            TrackManager.getInstance().trackMetric(event);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TrackHelper] trackUrlNetworkResult failed: ", e));
        }
    }

    /**
     * Sends "track_imp" only when an ApiResult is given and its skipped flag is false. Building
     * and sending the event sit outside the try, so an exception there is not caught in this
     * method. trackReward below follows the same steps under "track_reward".
     */
    public static void trackImp(FlowContext context, ApiResult apiResult) {
        if (apiResult != null) {
            boolean success = false;
            String url = "";
            String msg = "";
            int retryCount = 0;
            boolean isNull = true;
            try {
                success = apiResult.success;
                url = apiResult.url;
                isNull = apiResult.skipped;
                msg = apiResult.errorMsg;
                retryCount = apiResult.retryCount;
            } catch (Exception e) {
                success = false;
                url = "";
                msg = e.getMessage();
                // Marking the result as skipped on a read failure means no event is sent, so the
                // fallback values set here are not reported.
                isNull = true;
            }
            if (!isNull) {
                TrackEvent event = new TrackEvent(context, "track_imp")
                        .put("tracking_status", success)
                        .put("error_msg", msg)
                        .put("retry_count", retryCount)
                        .put("track_url", url);
                TrackManager.getInstance().trackMetric(event);
            }
        }
    }

    public static void trackReward(FlowContext context, ApiResult apiResult) {
        if (apiResult != null) {
            boolean success = false;
            String url = "";
            String msg = "";
            int retryCount = 0;
            boolean isNull = true;
            try {
                success = apiResult.success;
                url = apiResult.url;
                isNull = apiResult.skipped;
                msg = apiResult.errorMsg;
                retryCount = apiResult.retryCount;
            } catch (Exception e) {
                success = false;
                url = "";
                msg = e.getMessage();
                isNull = true;
            }
            if (!isNull) {
                TrackEvent event = new TrackEvent(context, "track_reward")
                        .put("tracking_status", success)
                        .put("error_msg", msg)
                        .put("retry_count", retryCount)
                        .put("track_url", url);

                TrackManager.getInstance().trackMetric(event);
            }
        }
    }

}
