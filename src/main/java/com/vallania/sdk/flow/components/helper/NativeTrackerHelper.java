/*
 * Sends a native_destroy event with its source to TrackManager and logs any failure.
 */
package com.vallania.sdk.flow.components.helper;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public abstract class NativeTrackerHelper {

    public static void trackNativeDestroy(ComponentContext context, String from) {
        try {
            if ("show_error".equals(from)) {
                // A null context is treated like one with no stored response, so show_error
                // becomes sdk_no_session; with a stored AdResponse it becomes sdk_get_session.
                final AdResponse adResponse = context != null ? (AdResponse) context.get("show_ad") : null;
                from = adResponse == null ? "sdk_no_session" : "sdk_get_session";
            }

            TrackManager.getInstance().track(new TrackEventData(context, "native_destroy").putExtraData("destroy_from", from));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeTrackerHelper] trackNativeDestroy Failed: ", e));
        }
    }

}
