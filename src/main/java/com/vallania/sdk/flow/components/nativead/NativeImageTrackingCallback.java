/*
 * Receives results from the "template_click" flow started by NativeImageClickHandler and forwards
 * them to the shared TrackManager as events tagged with the presenter's adContext. A ClickResult
 * becomes a "click" event carrying its URL, and a TrackResult may become a "track_click" event. A
 * null result or any other result type sends nothing. Exceptions are logged instead of reaching
 * the flow.
 */
package com.vallania.sdk.flow.components.nativead;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.flow.model.FlowCallback;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class NativeImageTrackingCallback implements FlowCallback {
    public final NativeImagePresenter presenter;

    public NativeImageTrackingCallback(NativeImagePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onResult(String s, Object o) {
        NativeImagePresenter localpresenter = this.presenter;
        // The String argument is not read, so only the type of the result object decides which
        // event is sent.
        if (o != null) {
            try {
                if (o instanceof ClickResult) {
                    ClickResult apiResult = (ClickResult) o;
                    TrackManager.getInstance().trackEvent((new TrackEventData(localpresenter.adContext, "click")).putParam("click_url", apiResult.url));
                } else if (o instanceof TrackResult) {
                    TrackResult trackResult = (TrackResult) o;
                    boolean trackingStatus = trackResult.success;
                    String trackurl = trackResult.url;
                    boolean isVideoEnd = trackResult.isVideoEnd;
                    // A result that failed, or one marked as a video end, sends no event; only a
                    // successful, non-video-end result reaches TrackManager.
                    if (!isVideoEnd && trackingStatus) {
                        TrackManager.getInstance().trackEvent((new TrackEventData(localpresenter.adContext, "track_click")).putParam("tracking_status", trackingStatus).putParam("track_url", trackurl));
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [NativeImagePresenter] trackingClickFinal Failed: ", e));
            }
        }

    }
}
