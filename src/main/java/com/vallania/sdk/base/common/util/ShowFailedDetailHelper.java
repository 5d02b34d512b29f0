/*
 * Collects why a show attempt failed and reports it. Readiness checks in AdControllerUtil call
 * saveFailStash and write detail keys into the context. handleShowFailed reads the stash, sends
 * the detail event through TrackManager, then clears everything with clearFailStash.
 * getReadyAdResponse also clears at its start, so the stash reflects the latest readiness pass;
 * every method except saveFailStash catches and logs its own exceptions.
 */
package com.vallania.sdk.base.common.util;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.AdSession;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * Keeps one failure reason code per ComponentContext under "fail_stash" and reports it in the
 * "show_failed_detail" event when a show fails.
 */
public abstract class ShowFailedDetailHelper {

    private static final String FAIL_STASH_KEY = "fail_stash";
    /**
     * Any reason replaces the stored one except ad_null, which is written only when nothing is
     * stored. So ad_invalid followed by ad_null keeps ad_invalid, while ad_null followed by
     * check.failed ends as check.failed; a null context or empty reason is ignored.
     */
    public static void saveFailStash(ComponentContext flowContext, String reason) {
        if (flowContext == null || TextUtils.isEmpty(reason)) return;
        String old = (String) flowContext.get(FAIL_STASH_KEY);
        if (!"ad_null".equals(reason) || old == null) {
            flowContext.put(FAIL_STASH_KEY, reason);
        }
    }

    /**
     * Also removes the message, cache-time and ready-check keys that getReadyAdResponse fills, so
     * a later report cannot mix in values from an earlier attempt.
     */
    public static void clearFailStash(ComponentContext flowContext) {
        try {
            if (flowContext != null) {
                flowContext.remove(FAIL_STASH_KEY);
                flowContext.remove("adResponse_error_msg");
                flowContext.remove("cached_error_msg");
                flowContext.remove("adResponse_cache_time");
                flowContext.remove("cache_cache_time");
                flowContext.remove("ready_check_error_msg");
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ShowFailedDetailHelper] clearFailStash failed: ", e));
        }
    }

    /**
     * Returns the code and a constant "0"; the code is check.failed when there is no context, no
     * stash or an error.
     */
    public static String[] getFailStash(ComponentContext flowContext) {
        try {
            if (flowContext == null) return new String[]{"check.failed", "0"};
            String errcode = (String) flowContext.get(FAIL_STASH_KEY);
            if (errcode == null) errcode = "check.failed";
            return new String[]{errcode, "0"};
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ShowFailedDetailHelper] getFailStash failed: ", e));
            return new String[]{"check.failed", "0"};
        }
    }

    /**
     * Sends the event only when id is non-null but clears the stash either way, so a failure
     * without an id discards the collected reason.
     */
    public static void handleShowFailed(AdSession adSession, String id) {
        try {
            if (adSession == null) return;
            AdFlowManager flowManager = adSession.flow;
            if (flowManager == null) return;
            ComponentContext flowContext = flowManager.flowContext;
            String[] failStash = getFailStash(flowContext);
            String errcode = failStash[0];
            if (errcode == null) errcode = "check.failed";
            if (id != null) {
                trackShowFailedDetail(flowContext, id, errcode);
            }
            clearFailStash(flowContext);
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, ErrorFormatter.format("    >> [ShowFailedDetailHelper] handleShowFailed failed: ", e));
        }
    }

    public static void trackShowFailedDetail(ComponentContext flowContext, String id, String errcode) {
        try {
            // Messages are added only when present, while both cache times are always sent, as 0
            // when missing; unitId, if set, becomes the event's ad unit id through toString.
            TrackEventData Metric = new TrackEventData(null, "show_failed_detail");
            Metric.put("show_id", id);
            Metric.put("error_msg", errcode);
            if (flowContext != null) {
                String adResponseError = (String) flowContext.get("adResponse_error_msg");
                String cachedError = (String) flowContext.get("cached_error_msg");
                Long adResponseCacheTime = (Long) flowContext.get("adResponse_cache_time");
                Long cacheCacheTime = (Long) flowContext.get("cache_cache_time");
                if (adResponseError != null) Metric.putExtra("adResponse_error_msg", adResponseError);
                if (cachedError != null) Metric.putExtra("cached_error_msg", cachedError);

                Metric.putExtra("adResponse_cache_time", adResponseCacheTime != null ? adResponseCacheTime : 0L);
                Metric.putExtra("cache_cache_time", cacheCacheTime != null ? cacheCacheTime : 0L);

                Object unitId = flowContext.get("unitId");
                if (unitId != null) {
                    Metric.adUnitId = unitId.toString();
                }
            }
            TrackManager.getInstance().trackMetric(Metric);
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [ShowFailedDetailHelper] trackShowFailedDetail: showId=" + id + ", failStash=" + errcode);
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ShowFailedDetailHelper] trackShowFailedDetail failed: ", e));
        }
    }
}
