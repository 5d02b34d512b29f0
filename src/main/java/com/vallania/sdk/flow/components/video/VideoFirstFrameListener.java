/*
 * On each first-frame callback from the player, this listener refreshes the presenter's video view
 * from the context entry "temp_adPlayerView". It then tracks a video_progress event at progress 0,
 * with the player's duration (0 when the player is null) and the watch time so far. When
 * impStandard is 1, it lets the presenter count the impression. Any exception is logged and not
 * rethrown, so the player never receives a failure from this callback.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.common.video.view.FirstFrameListener;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * The presenter's first-frame listener (the 2.0.7 presenter names it FirstFrameListener).
 */
public final class VideoFirstFrameListener implements FirstFrameListener {
    public final VideoPlayPresenter presenter;

    public VideoFirstFrameListener(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onFirstFrame(IVideoPlayer player) {
        try {
            // The view is replaced only when the stored object is a BaseVideoView, so any other
            // value keeps the earlier videoView.
            if (presenter.componentContext != null
                    && presenter.componentContext.get("temp_adPlayerView") instanceof BaseVideoView) {
                presenter.videoView = (BaseVideoView) presenter.componentContext.get("temp_adPlayerView");
            }
            // Reports progress 0 on every first-frame callback, regardless of impStandard.
            TrackManager.getInstance().track(new TrackEventData(presenter.componentContext, "video_progress")
                    .putData("progress", 0)
                    .putExtraData("actual_video_duration", player != null ? player.getDuration() : 0L)
                    .putExtraData("watch_duration", presenter.watchDuration));

            // impStandard=1: the impression is counted at the first frame
            if (presenter.impStandard == 1) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] callback by onFirstFrame!");
                // Repeated first-frame callbacks reach this call again, but onFirstFrame's atomic
                // guard sends first_frame only once.
                presenter.onFirstFrame();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [VideoPlayPresenter] onFirstFrame Failed: ", e));
        }
    }
}
