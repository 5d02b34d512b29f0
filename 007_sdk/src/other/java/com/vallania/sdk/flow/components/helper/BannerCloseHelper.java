/*
 * Decides whether a banner's close button appears, reading the can_close_ad flag from the flow
 * context and the close button delay from the global ad settings. Only the two banner container
 * types get a button change. When closing is allowed, the button is shown, either at once or after
 * the delay on the given handler, and a close_button_show event is tracked. Otherwise the button
 * is hidden.
 */
package com.vallania.sdk.flow.components.helper;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingsHolder;
import com.vallania.sdk.flow.components.banner.BannerViewContainer;
import com.vallania.sdk.flow.components.video.BannerVideoContainer;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

public abstract class BannerCloseHelper {

    public static void configureCloseButton(
            FlowContext flowContext,
            Object adContainer,
            Handler handler
    ) {
        // Any null argument makes this a no-op that leaves the button in its current state.
        if (flowContext == null
                || adContainer == null
                || handler == null) {
            return;
        }
        try {
            long closeButtonDelay = AdSettingsHolder.instance.getSettings().closeButtonDelay;
            // A missing flag counts as false, so the button is hidden.
            Boolean canClose = (Boolean) flowContext.get("can_close_ad");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "bannerCloseConfig: showCloseView=" + canClose + " closeButtonDelay=" + closeButtonDelay);

            if (canClose != null && canClose) {
                Runnable showClose = () -> {
                    // Other container types show no button here, but the event below is still
                    // tracked.
                    if (adContainer instanceof BannerViewContainer) {
                        (
                                (BannerViewContainer) adContainer
                        ).showCloseButton();
                    } else if (
                            adContainer instanceof BannerVideoContainer) {
                        (
                                (BannerVideoContainer) adContainer
                        ).showCloseButton();
                    }

                    EventTracker.getInstance().track(new TrackEvent(flowContext, "close_button_show"));
                };
                // A delay of 0 or less runs the runnable on the calling thread. A positive delay,
                // e.g. 1500, runs it 1500 ms later on the handler's thread, outside this try
                // block.
                if (closeButtonDelay > 0) {
                    handler.postDelayed(showClose, closeButtonDelay);
                } else {
                    showClose.run();
                }
            } else {
                if (adContainer instanceof BannerViewContainer) {
                    ImageView btn =
                            (
                                    (BannerViewContainer) adContainer
                            ).closeButton;
                    if (btn != null) {
                        btn.setVisibility(View.GONE);
                    }
                    
                } else if (adContainer instanceof BannerVideoContainer) {
                    ImageView btn =
                            (
                                    (BannerVideoContainer) adContainer
                            ).closeButton;
                    if (btn != null) {
                        btn.setVisibility(View.GONE);

                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to set banner close visibility", e);
        }
    }
}
