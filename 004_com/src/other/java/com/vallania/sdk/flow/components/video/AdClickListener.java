/*
 * Handles ad action events whose extra is a ClickResult. Every such result is tracked as a "click"
 * event with its final URL. Only a successful click on a banner-video response then dispatches
 * "onLeaveApp" through the listener on the presenter's component context. It reads adResponse and
 * componentContext from the shared VideoPlayPresenter, and failures in either stage are logged and
 * never rethrown.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.model.AdEventListener;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * 视频点击事件监听器
 */
public final class AdClickListener implements AdEventListener {
    public final VideoPlayPresenter presenter;

    public AdClickListener(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }
    
    @Override
    public void onAction(String actionType, Object actionExtra) {
        if (actionExtra != null) {
            try {
                if (!(actionExtra instanceof ClickResult)) {
                    return;
                }

                ClickResult clickResult = (ClickResult) actionExtra;
                // Tracking comes before the success check, so failed clicks are reported too.
                TrackManager.getInstance().trackEvent(new TrackEventData(presenter.componentContext, "click")
                    .putExtra("click_url", clickResult.clickFinalUrl));

                if (!clickResult.success) {
                    return;
                }

                if (presenter.adResponse == null) {
                    return;
                }

                if (!presenter.adResponse.isBannerVideoAdType()) {
                    return;
                }

                // The inner try logs a dispatch failure under its own message, separately from
                // tracking failures.
                try {
                    if (presenter.componentContext == null) {
                        return;
                    }

                    AdFlowManager listener = presenter.componentContext.listener;
                    if (listener != null) {
                        listener.dispatchCallback("onLeaveApp", null);
                    }
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] Failed send ad click: " + e);
                }

            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorFormatter.format("    >> [VideoPlayPresenter] trackingClickFinal Failed: ", e));
            }
        }
    }
}
