/*
 * Carries out banner video user actions against the shared presenter: toggling mute, detaching the
 * presenter's listener, and closing the banner. A mute toggle first updates presenter.muted, then
 * pushes that value to the container, the flow executor, the lifecycle callbacks and the OM SDK
 * provider, in that order. Closing records a banner_first_close event before delegating to the
 * container listener.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

public final class BannerVideoActions implements BannerVideoListener {
    public final com.vallania.sdk.flow.components.video.VideoContainer containerListener;
    public final com.vallania.sdk.flow.components.video.VideoPlayPresenter presenter;

    public BannerVideoActions(com.vallania.sdk.flow.components.video.VideoPlayPresenter presenter,
                              com.vallania.sdk.flow.components.video.VideoContainer containerListener) {
        this.presenter = presenter;
        this.containerListener = containerListener;
    }

    @Override
    public void toggleMute() {
        try {
            // The flag flips before any side effect, so every consumer below sees the new value.
            // If tracking, the container or the executor step throws, the outer catch forces muted
            // to true.
            presenter.muted = !presenter.muted;
            com.vallania.sdk.track.EventTracker.getInstance().track(
                    new com.vallania.sdk.track.TrackEvent(presenter.flowContext, "m_sound_click")
                            .put("is_muted", presenter.muted));
            presenter.container.setMuted(presenter.muted);
            if (presenter.flowExecutor != null) {
                com.vallania.sdk.flow.model.EventMessage message = new com.vallania.sdk.flow.model.EventMessage();
                message.type = "video_mute";
                message.params.put("config", presenter.config);
                message.params.put("isMute", presenter.muted);
                message.params.put("video_event", presenter.muted ? com.vallania.sdk.base.network.bean.VideoEventType.mute : com.vallania.sdk.base.network.bean.VideoEventType.unmute);
                presenter.flowExecutor.execute(message);
            }
            try {
                // A failing lifecycle callback is caught here on its own, so it neither triggers
                // the forced mute nor stops the OM update.
                if (presenter.lifecycleCallbacks != null) {
                    presenter.lifecycleCallbacks.onVideoMute(presenter.muted);
                }
            } catch (Exception e) {
                // ignore
            }
        } catch (Exception e) {
            presenter.muted = true;
        }
        // This runs outside the first try block, so the OM provider always gets the final mute
        // state, including the forced true after a failure.
        try {
            if (presenter.flowContext != null) {
                com.vallania.sdk.flow.api.OMSDKApiProvider omProvider = (com.vallania.sdk.flow.api.OMSDKApiProvider) presenter.flowContext.getProvider("om_sdk");
                if (omProvider != null) {
                    omProvider.callApi("setMuteState", presenter.muted, null, null, true, null);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void detachListener() {
        presenter.setListener(null);
    }

    @Override
    public void closeBanner() {
        // The context and response are read outside the try, and tracking failures are only
        // logged. containerListener.close therefore runs whether or not tracking succeeds.
        FlowContext context = presenter.flowContext;
        AdResponse response = presenter.adResponse;
        try {
            EventTracker.getInstance().track(new TrackEvent(response, context, "banner_first_close"));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerVideoComponent] trackBannerContainerCreateSuccess Failed: ", e));
        }
        if (containerListener != null) {
            containerListener.close();
        }
    }
}
