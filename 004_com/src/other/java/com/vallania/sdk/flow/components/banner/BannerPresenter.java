/*
 * Turns banner ad events into tracking events. A ClickResult is tracked as "click" with its URL
 * and, when the click opened its target for a banner-type ad response, also raises an onLeaveApp
 * flow event; a TrackResult is tracked as "track_click" with its success flag and URL. Context and
 * ad response are read from the view object each time an event arrives.
 */
package com.vallania.sdk.flow.components.banner;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.model.AdEventListener;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * Listener for banner click events.
 * Tracks clicks and click tracking results, and reports leaving the app for banner ads.
 */
public final class BannerPresenter implements AdEventListener {
    /**
     * Read on every event rather than copied, so changes to its context or adResponse after
     * construction are seen.
     */
    public final BannerPresenter2 view;

    public BannerPresenter(BannerPresenter2 view) {
        this.view = view;
    }

    // Track clicks
    @Override
    public void onClickEvent(String type, Object result) {
        String leaveAppErrorPrefix = "    >> [BannerPresenter] Failed send ad click: ";
        // Null results are dropped, and so is any result that is neither a ClickResult nor a
        // TrackResult.
        if (result == null) {
            return;
        }
        try {
            if (!(result instanceof ClickResult)) {
                if (result instanceof TrackResult) {
                    TrackResult trackResult = (TrackResult) result;
                    TrackManager.getInstance().track(new TrackEventData(view.context, "track_click")
                            .add("tracking_status", Boolean.valueOf(trackResult.success)).add("track_url", trackResult.url));
                }
                return;
            }
            ClickResult clickResult = (ClickResult) result;
            TrackManager.getInstance().track(new TrackEventData(view.context, "click").add("click_url", clickResult.clickUrl));
            // A click that did not open its target is tracked but never counts as leaving the app.
            if (!clickResult.opened) {
                return;
            }
            AdResponse adResponse = view.adResponse;
            // An absent ad response or a non-banner ad type stops here, after the click event has
            // already been tracked.
            if (adResponse == null || !adResponse.isBannerAdType()) {
                return;
            }
            // Kept in its own try so a failing flow manager is logged under the leave-app prefix,
            // and the click tracking already done is unaffected.
            try {
                AdFlowManager flowManager = view.context.flowManager;
                if (flowManager != null) {
                    flowManager.notifyEvent("onLeaveApp", null);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, leaveAppErrorPrefix + e);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerPresenter] trackingClickFinal Failed: ", e));
        }
    }
}
