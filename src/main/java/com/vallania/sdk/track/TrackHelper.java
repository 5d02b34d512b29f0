/*
 * Builds tracking events for SDK diagnostics and hands each one to the TrackManager singleton. It
 * covers a null component context, MRAID support, end card load and show failures, execution
 * exceptions, DNT status, the exit confirmation, and impression and reward tracking results. Most
 * helpers wrap their work in try/catch and log any exception through VallaniaLog, so a tracking
 * failure does not reach the caller. End card durations are computed as
 * SystemClock.elapsedRealtime minus a start timestamp. The impression and reward helpers report
 * only results that were not cached. The last three methods are aliases for the callers that use
 * those names.
 */
package com.vallania.sdk.track;

import android.os.SystemClock;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

public abstract class TrackHelper {

    /**
     * Reports that the component context was missing. Both the response and the context are passed
     * as null, so only the event name and the describe text identify the case.
     */
    public static void trackComponentContextNull(String describe) {
        try {
            TrackManager.getInstance().track(new TrackEventData(null, null, "component_context_null")
                    .putData("describe", describe));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHelper]  trackComponentContextNull Failed: " + e);
        }
    }

    /**
     * Records the invalid_mraid event with the response and context and no extra data fields.
     */
    public static void trackInvalidMraid(AdResponse adResponse, ComponentContext context) {
        try {
            TrackManager.getInstance().track(new TrackEventData(adResponse, context, "invalid_mraid"));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHelper]  trackInvalidMraid Failed: " + e);
        }
    }

    /**
     * Maps the action code to a load-type string with AdResponse.getMraidType and attaches it as
     * web_load_type to a mraid_post_support event.
     */
    public static void trackMraidPostSupport(ComponentContext componentContext, AdResponse adResponse, int action) {
        try {
            String webLoadType = AdResponse.getMraidType(action);
            TrackManager.getInstance().track(new TrackEventData(adResponse, componentContext, "mraid_post_support")
                    .putData("web_load_type", webLoadType));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHelper]  trackInvalidMraid Failed: " + e);
        }
    }

    /**
     * Same as the post-support helper, but under the mraid_pre_support event name, so the two
     * stages can be told apart.
     */
    public static void trackMraidPreSupport(ComponentContext componentContext, AdResponse response, int action) {
        try {
            String webLoadType = AdResponse.getMraidType(action);
            TrackManager.getInstance().track(new TrackEventData(response, componentContext, "mraid_pre_support").putData("web_load_type", webLoadType));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHelper]  trackInvalidMraid Failed: " + e);
        }
    }

    /**
     * The duration argument is a start time on the elapsedRealtime clock, not a length. For
     * example, a start of 10000 with the clock now at 12500 reports 2500. A null companion reports
     * endcard_webview_type 0 and an empty web_load_type.
     */
    public static void trackEndcardLoadFailed(Companion companion, String error, long duration, ComponentContext context) {
        // Defaults that are kept when companion is null.
        int endcardType = 0;
        String webLoadType = "";
        try {
            if (companion != null) {
                endcardType = companion.getEndCardType();
                webLoadType = AdResponse.getMraidType(companion.getEndCardMraid());
            }
            TrackManager.getInstance().track(new TrackEventData(context, "endcard_load_failed")
                    .putData("web_load_type", webLoadType)
                    .putExtraData("endcard_webview_type", endcardType)
                    .putData("error_msg", error)
                    .putData("duration", SystemClock.elapsedRealtime() - duration));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHelper]  trackEndcardLoadFailed Failed: " + e);
        }
    }

    /**
     * Unlike the load-failure helper, the start time comes from the context, and the error text
     * comes from the ComponentError, or is empty when the error is null.
     */
    public static void trackEndcardShowFailed(Companion companion, ComponentError error, ComponentContext context) {
        long duration = 0L;
        try {
            if (context != null) {
                // A missing value under web_view_load_start_time, or a null context, leaves the
                // start at 0, so the reported duration is the full elapsedRealtime value.
                Object loadStartTime = context.get("web_view_load_start_time");
                if (loadStartTime != null) {
                    // The cast unboxes only a Long. A value of any other type throws
                    // ClassCastException, which the catch below logs, and no event is sent.
                    duration = (long) loadStartTime;
                }
            }
            int endcardType = 0;
            String webLoadType = "";

            if (companion != null) {
                endcardType = companion.getEndCardType();
                webLoadType = AdResponse.getMraidType(companion.getEndCardMraid());
            }

            TrackManager.getInstance().track(new TrackEventData(context, "endcard_show_failed")
                    .putData("web_load_type", webLoadType)
                    .putExtraData("endcard_webview_type", endcardType)
                    .putData("error_msg", error != null ? error.getMessage() : "")
                    .putData("duration", SystemClock.elapsedRealtime() - duration));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHelper]  trackEndcardShowFailed Failed: " + e);
        }
    }

    /**
     * The response is passed as null, so the event carries only the component context and the
     * describe text.
     */
    public static void trackExecuteException(ComponentContext componentContext, String describe) {
        try {
            TrackManager.getInstance().track(new TrackEventData(null, componentContext, "component_execute_exception").putData("describe", describe));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHelper]  trackExecuteException Failed: " + e);
        }
    }

    /**
     * The flag is sent as the string "true" or "false" under describe, not as a boolean.
     */
    public static void trackDntStatus(boolean isDnt) {
        try {
            TrackManager.getInstance().track(new TrackEventData(null, null, "dnt_status").putData("describe", isDnt ? "true" : "false"));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHelper]  trackDntStatus Failed: " + e);
        }
    }

    /**
     * Both durations go into extra data exactly as given, with no conversion and in whatever unit
     * the caller uses.
     */
    public static void trackExitConfirmShow(
            ComponentContext componentContext,
            long videoDuration,
            long watchDuration
    ) {
        try {
            TrackEventData data = new TrackEventData(componentContext, "exit_confirm_show")
                    .putExtraData("actual_video_duration", videoDuration)
                    .putExtraData("watch_duration", watchDuration);

            TrackManager.getInstance().track(data);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ">> [TrackHelper] trackExitConfirmShow Failed: " + e);
        }
    }

    /**
     * A null result is ignored. The fields are copied into locals whose defaults mark the result
     * as cached, so the event is sent only when reading succeeds and reports cached as false. Note
     * that trackType is reported under retry_count.
     */
    public static void trackImp(ComponentContext context, TrackResult result) {
        if (result == null) {
            return;
        }

        boolean success = false;
        String url = "";
        boolean cached = true;
        String msg = "";
        int trackType = 0;
        try {
            success = result.success;
            url = result.trackUrl;
            cached = result.cached;
            msg = result.errorMsg;
            trackType = result.trackType;
        } catch (Exception e) {
            success = false;
            url = "";
            msg = e.getMessage();
            cached = true;
        }

        // Only results that were not served from cache are reported.
        if (!cached) {
            TrackManager.getInstance().track(new TrackEventData(context, "track_imp")
                    .putData("tracking_status", success)
                    .putData("error_msg", msg)
                    .putData("retry_count", trackType)
                    .putData("track_url", url));
        }
    }

    /**
     * Same flow as trackImp, but the event is named track_reward. A null result or a cached result
     * produces no event.
     */
    public static void trackReward(ComponentContext componentContext, TrackResult result) {
        if (result == null) {
            return;
        }
        boolean success = false;
        String url = "";
        boolean cached = true;
        String msg = "";
        int trackType = 0;
        try {
            success = result.success;
            url = result.trackUrl;
            cached = result.cached;
            msg = result.errorMsg;
            trackType = result.trackType;
        } catch (Exception e) {
            success = false;
            url = "";
            msg = e.getMessage();
            cached = true;
        }
        if (!cached) {
            TrackManager.getInstance().track(new TrackEventData(componentContext, "track_reward")
                    .putData("tracking_status", success)
                    .putData("error_msg", msg)
                    .putData("retry_count", trackType)
                    .putData("track_url", url));
        }
    }

    /** {@link #trackImp} under the name the tracking result callback uses. */
    public static void afterImpressionTrack(ComponentContext context, TrackResult result) {
        trackImp(context, result);
    }

    /** {@link #trackReward} under the name the tracking result callback uses. */
    public static void afterRewardTrack(ComponentContext context, TrackResult result) {
        trackReward(context, result);
    }

    /** {@link #trackDntStatus} under the name the init runnable calls. */
    public static void setDoNotTrack(boolean isDnt) {
        trackDntStatus(isDnt);
    }
}
