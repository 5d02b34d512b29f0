/*
 * Static shortcuts that each build one TrackEventData for a specific situation and pass it to
 * TrackManager's shared instance. Every helper wraps the whole build-and-send in a try block, so a
 * failure is only logged and no event goes out. The endcard helpers add the web load type, an
 * endcard type param, an error message and a duration measured against
 * SystemClock.elapsedRealtime.
 */
package com.vallania.sdk.track;

import android.os.SystemClock;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

public abstract class TrackHelper{

    /**
     * Uses the three-argument constructor with no response and no context, so headerBidding is -1
     * and sessionId is "component_context_null_session_id"; describe carries the caller's text.
     */
    public static void trackComponentContextNull(String describe){
        try {
            TrackManager.getInstance().trackEvent(new TrackEventData(null, null,"component_context_null").putExtra("describe",describe));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHelper]  trackComponentContextNull Failed: ", e));
        }
    }

    /**
     * Both adResponse and context feed the event, and the response's non-empty fields override
     * those read from the context.
     */
    public static void trackInvalidMraid(AdResponse adResponse,ComponentContext context){
        try {
            TrackManager.getInstance().trackEvent(new TrackEventData(adResponse,context,"invalid_mraid"));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHelper]  trackInvalidMraid Failed: ", e));
        }

    }

    /**
     * startTime must come from SystemClock.elapsedRealtime: e.g. a start at 10000 and a failure at
     * 12500 report a duration of 2500 ms. A null companion reports type 0 and "html".
     */
    public static void trackEndcardLoadFailed(Companion companion, String errorMsg, long startTime,ComponentContext context){
        try {
            int endCardType = 0;
            boolean isMraid = false;
            if (companion != null){
                endCardType = companion.getEndCardType();
                isMraid = companion.getEndCardMraid() == 1;
            }
            TrackManager.getInstance().trackEvent(new TrackEventData(context,"endcard_load_failed")
                    .putExtra("web_load_type", isMraid?"mraid":"html")
                    .putParam("endcard_webview_type",endCardType)
                    .putExtra("error_msg", errorMsg)
                    .putExtra("duration", SystemClock.elapsedRealtime() - startTime));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHelper]  trackEndcardLoadFailed Failed: ", e));
        }
    }

    public static void trackEndcardShowFailed(Companion companion, ComponentError componentError,ComponentContext componentContext){
        try {
            // Without a context or without the key, startTime is 0, so the duration becomes the
            // whole time since boot.
            Object loadStartTime = componentContext != null?componentContext.get("web_view_load_start_time"):null;
            // The stored value must be a Long; any other type throws, is logged, and no event is
            // sent.
            long startTime = loadStartTime != null?(Long)loadStartTime:0;
            int endCardType = 0;
            boolean isMraid = false;
            if (companion != null){
                endCardType = companion.getEndCardType();
                isMraid = companion.getEndCardMraid() == 1;
            }
            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,"endcard_show_failed")
                    .putExtra("web_load_type", isMraid?"mraid":"html")
                    .putParam("endcard_webview_type",endCardType)
                    .putExtra("error_msg", componentError != null ? componentError.getMessage() : "")
                    .putExtra("duration", SystemClock.elapsedRealtime() - startTime));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHelper]  trackEndcardShowFailed Failed: ", e));
        }
    }

    /**
     * The flag is sent under describe as the string "true" or "false", on an event built without a
     * response or context.
     */
    public static void trackDntStatus(boolean isLmt){
        try {
            TrackManager.getInstance().trackEvent(new TrackEventData(null,null,"dnt_status")
                    .putExtra("describe", isLmt?"true":"false"));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHelper]  trackDntStatus Failed: ", e));
        }
    }

}
