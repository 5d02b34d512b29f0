/*
 * Reports a failed ad show: handleShowFailed reads the failure reason and cache time stashed in
 * the session's flow context, sends them as a "show_failed_detail" tracking event, then removes
 * both keys. getFailStash and trackShowFailedDetail are the read and send steps, and mark and
 * reportUnreadySession lead into the same path. Exceptions at each step are caught and logged
 * rather than thrown to the caller.
 */
package com.vallania.sdk.base.common.util;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AdSession;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public abstract class SessionMarker {
    /**
     * A null session or flow ends the call silently. A null showId skips the event, but the stash
     * is still cleared.
     */
    public static void handleShowFailed(AdSession session, String showId) {
        if (session == null) {
            return;
        }
        
        try {
            AdFlowManager adFlowManager = session.flow;
            if (adFlowManager == null) {
                return;
            }
            
            ComponentContext ctx = adFlowManager.flowContext;

            String[] failStashInfo = getFailStash(ctx);
            String failStash = failStashInfo[0] != null ? failStashInfo[0] : "unknown";
            String cacheTime = failStashInfo[1] != null ? failStashInfo[1] : "0";

            if (showId != null) {
                trackShowFailedDetail(showId, failStash, cacheTime, ctx);
            }
            
            // Clearing comes after tracking so the values are read first; a later call on the same
            // context finds no stash and reports "unknown" and "0".
            if (ctx != null) {
                try {
                    ctx.remove("fail_stash");
                    ctx.remove("fail_stash_cache_time");
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [ShowFailedDetailHelper] clearFailStash failed: " + e);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [ShowFailedDetailHelper] handleShowFailed failed: ", e));
        }
    }


    /**
     * Puts show_id and error_msg in the event data and cache_time in the extra data, and tags the
     * event with the context's "unitId" when present. A cacheTime that is not an integer, such as
     * "12s", is logged and sent as 0.
     */
    public static void trackShowFailedDetail(String showId, String failStash, String cacheTime, ComponentContext ctx) {
        try {
            TrackEventData trackEvent;
            trackEvent = new TrackEventData(null, "show_failed_detail");
            
            trackEvent.putData("show_id", showId);
            trackEvent.putData("error_msg", failStash);
            
            int cacheTimeInt = 0;
            if (cacheTime != null) {
                try {
                    cacheTimeInt = Integer.parseInt(cacheTime);
                } catch (NumberFormatException e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [ShowFailedDetailHelper] trackShowFailedDetail: cacheTime NumberFormatException");
                }
            }
            trackEvent.putExtraData("cache_time", cacheTimeInt);
            
            if (ctx != null) {
                Object adUnitId = ctx.get("unitId");
                if (adUnitId != null) {
                    trackEvent.adUnitId = adUnitId.toString();
                }
            }

            TrackManager.getInstance().track(trackEvent);
            
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, 
                    "    >> [ShowFailedDetailHelper] trackShowFailedDetail: showId=" + 
                    showId + ", failStash=" + failStash + ", cacheTime=" + cacheTime);
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, 
                    VideoLogFormatter.format("    >> [ShowFailedDetailHelper] trackShowFailedDetail failed: ", e));
        }
    }

    /**
     * Returns a two-element array of reason then cache time as text. A null context, or any
     * exception such as a cache time stored as something other than an Integer, gives {"unknown",
     * "0"}; a missing reason alone becomes "unknown" and a missing time "0".
     */
    public static String[] getFailStash(ComponentContext ctx) {
        try {
            if (ctx == null) {
                return new String[]{"unknown", "0"};
            }
            String failStash = (String) ctx.get("fail_stash");
            Object cacheTime = ctx.get("fail_stash_cache_time");
            int cacheTimeInt = cacheTime != null ? (Integer) cacheTime : 0;
            if (failStash == null) {
                failStash = "unknown";
            }
            return new String[]{failStash, String.valueOf(cacheTimeInt)};
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [ShowFailedDetailHelper] getFailStash failed: ", e));
            return new String[]{"unknown", "0"};
        }
    }

    // ======== the names the controllers use ========

    public static void mark(AdSession session, String showId) {
        handleShowFailed(session, showId);
    }

    public static void reportUnreadySession(AdSession session, String showId) {
        handleShowFailed(session, showId);
    }
}
