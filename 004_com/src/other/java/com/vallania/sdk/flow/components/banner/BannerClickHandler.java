/*
 * Turns banner click and tracking results into tracking events. For a successful click on a
 * banner-type ad, it also tells the host that the user is leaving the app. A ClickResult records a
 * "click" event with its URL before anything else is checked, a TrackingResult records
 * "track_click" with its status and URL, and any other result type is ignored. The presenter's
 * view supplies the context and ad response, so both must be set before results arrive. Errors are
 * logged and not rethrown.
 */
package com.vallania.sdk.flow.components.banner;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.model.api.TrackingResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.ComponentCallback;
import com.vallania.sdk.flow.model.ResultCallback;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

public final class BannerClickHandler implements ResultCallback {

    public final BannerPresenter presenter;

    public BannerClickHandler(BannerPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * A null result returns at once with nothing tracked, and the string argument is never read.
     */
    @Override
    public final void onResult(String str, Object obj) {
        BannerPresenter presenter = this.presenter;
        String merge = "    >> [BannerPresenter] Failed send ad click: ";
        if (obj == null) {
            return;
        }
        try {
            if (!(obj instanceof ClickResult)) {
                if (obj instanceof TrackingResult) {
                    TrackingResult trackingResult = (TrackingResult) obj;
                    TrackManager.getInstance().track(new TrackEvent(presenter.view.context, "track_click")
                            .put("tracking_status", Boolean.valueOf(trackingResult.status))
                            .put("track_url", trackingResult.trackUrl));
                }
                return;
            }
            ClickResult obj2 = (ClickResult) obj;
            TrackManager.getInstance().track(new TrackEvent(presenter.view.context, "click").put("click_url", obj2.clickUrl));
            // onLeaveApp is sent only when the click succeeded, the view holds an ad response, and
            // that response is a banner type. A failed click still gets its "click" event above
            // but stops here.
            if (!obj2.success) return;
            AdResponse response = presenter.view.adResponse;
            if (response == null) {
                return;
            }
            if (!response.isBannerAdType()) {
                return;
            }
            // This inner catch keeps a failing host callback from reaching the outer catch; it
            // logs with the click-failure prefix instead.
            try {
                ComponentCallback callback = presenter.view.context.componentCallback;
                if (callback == null) return;
                callback.onEvent("onLeaveApp", null);
            } catch (Exception e) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                StringBuilder sb = new StringBuilder(merge);
                sb.append(e);
                VallaniaLog.log(adLogEvent, sb.toString());
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent,
                    BannerLogFormatter.format("    >> [BannerPresenter] trackingClickFinal Failed: ", e));
        }
    }
}
