package com.vallania.sdk.track;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;

/** Tracks the first tap on a banner's close button, as the banner containers do. */
public final class CloseTracking {
    private CloseTracking() {
    }

    public static void report(AdResponse response, ComponentContext context) {
        try {
            TrackManager.getInstance().track(new TrackEventData(response, context, "banner_first_close"));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] trackBannerFirstClose Failed: " + e);
        }
    }
}
