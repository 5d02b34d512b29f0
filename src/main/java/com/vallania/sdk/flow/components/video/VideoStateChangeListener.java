/*
 * Forwards each player state change to the presenter. Every callback first refreshes the
 * presenter's video view from the component context's "temp_adPlayerView" entry, then dispatches
 * on the state. Any exception is logged and swallowed.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.player.PlayState;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.common.video.view.StateChangeListener;
import com.vallania.sdk.utils.OmsdkUtils;

/**
 * The presenter's player state listener (the 2.0.7 presenter names it StateChangeListener): it
 * routes started, paused, completed, buffering and released to the presenter.
 */
public final class VideoStateChangeListener implements StateChangeListener {
    public final VideoPlayPresenter presenter;

    public VideoStateChangeListener(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onStateChanged(IVideoPlayer player, PlayState state) {
        // A null state returns quietly instead of reaching the switch, where it would throw and be
        // logged as a failure.
        if (state == null) return;
        try {
            // The presenter gets the player view before handling the state.
            if (presenter.componentContext != null
                    && presenter.componentContext.get("temp_adPlayerView") instanceof BaseVideoView) {
                // This replaces videoView on every state change, even when one is already set.
                presenter.videoView = (BaseVideoView) presenter.componentContext.get("temp_adPlayerView");
            }
            switch (state) {
                case STARTED:
                    presenter.resumePlayback();
                    return;
                case PAUSED:
                    presenter.pausePlayback();
                    return;
                case COMPLETED:
                    presenter.handleVideoComplete();
                    return;
                case BUFFERING:
                    // Buffering only notifies the measurement session. Presenter state is left
                    // unchanged.
                    OmsdkUtils.notifyBufferingStart(presenter.componentContext);
                    return;
                case RELEASE:
                    presenter.stopStuckMonitor();
                    return;
                default:
                    // Any state without a case is only logged.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] onStateChanged call back default!");
            }
        } catch (Exception e) {
            // Handler failures stay here, so the player's callback never receives them.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [VideoPlayPresenter] onStateChanged Failed: ", e));
        }
    }
}
