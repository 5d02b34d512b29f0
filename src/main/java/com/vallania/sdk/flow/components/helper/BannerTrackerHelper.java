/*
 * Sends banner lifecycle events to TrackManager: a banner_destroy event carrying its source, and a
 * banner_container_create event stamped with the current time. Failures are logged, not thrown.
 */
package com.vallania.sdk.flow.components.helper;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * Banner 埋点上报
 */
public abstract class BannerTrackerHelper {

    /**
     * 上报 destroy 事件
     *
     * @param fromWhere destroy 来源
     */
    public static void trackBannerDestroy(ComponentContext context, String fromWhere) {
        try {
            if ("show_error".equals(fromWhere)) {
                final AdResponse adResponse = (AdResponse) context.get("show_ad");
                // A show_error source is refined by whether an AdResponse is stored under show_ad.
                // None gives sdk_no_session and one gives sdk_get_session; any other source is
                // sent unchanged.
                fromWhere = adResponse == null ? "sdk_no_session" : "sdk_get_session";
            }

            TrackManager.getInstance().track(new TrackEventData(context, "banner_destroy").putExtraData("destroy_from", fromWhere));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerTrackerHelper] trackDestroy Failed: ", e));
        }
    }

    public static void trackBannerContainerCreate(AdResponse response, ComponentContext context) {
        // Both the response and the context are needed to build the event, so if either is null
        // tracking is skipped.
        if (context == null || response == null) {
            return;
        }
        try {
            TrackEventData trackEventData = new TrackEventData(response, context, "banner_container_create");
            // Wall-clock milliseconds since the epoch, taken when the event is built.
            trackEventData.putExtraData("create_time", System.currentTimeMillis());
            TrackManager.getInstance().track(trackEventData);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerTrackerHelper] trackDestroy Failed: ", e));
        }
    }
}
