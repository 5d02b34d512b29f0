/*
 * Reports banner lifecycle events to the track manager: one when a container is created, stamped
 * with the current time, and one when a banner is destroyed, tagged with where the destroy came
 * from. Failures in either method are logged, not thrown.
 */
package com.vallania.sdk.flow.components.helper;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public abstract class BannerTrackerHelper {
    public static void trackContainerCreate(AdResponse adResponse, ComponentContext componentContext) {
        try {
            // Both arguments must be present, or no event is sent.
            if(componentContext == null || adResponse == null){
                return;
            }

            TrackEventData event = new TrackEventData(adResponse, componentContext, "banner_container_create");
            event.putParam("create_time", System.currentTimeMillis());
            TrackManager.getInstance().trackEvent(event);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerTrackerHelper] trackDestroy Failed: ", e));
        }
    }


    public static void trackDestroy(ComponentContext context, String destroyFrom) {
        try {
            // A null destroyFrom throws here, and the catch logs it, so no event is sent.
            if (destroyFrom.equals("show_error")) {
                // A show error is reported by whether an ad response was available
                AdResponse nativeAd = (AdResponse) context.get("show_ad");
                destroyFrom = (nativeAd == null) ? "sdk_no_session" : "sdk_get_session";
            }
            TrackEventData event = new TrackEventData(context, "banner_destroy");
            // Values other than show_error are sent unchanged. For example, show_error with no
            // show_ad entry in the context is sent as sdk_no_session.
            event.putParam("destroy_from", destroyFrom);
            TrackManager.getInstance().trackEvent(event);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerTrackerHelper] trackDestroy Failed: ", e));
        }
    }
}
