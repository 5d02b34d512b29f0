/*
 * Reports a stalled video once per presenter. onStuck logs the stall, sends a tracking event with
 * the media URL, watch duration, timeout and position, and then passes the same failure to
 * VideoErrorHandler as a player crash.
 */
package com.vallania.sdk.flow.components.video;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class VideoStuckWatchdog {

    public final BaseVideoView videoView;
    public final VideoPlayPresenter presenter;

    public VideoStuckWatchdog(VideoPlayPresenter presenter, BaseVideoView videoView) {
        this.presenter = presenter;
        this.videoView = videoView;
    }

    /** stuck 触发回调 */
    public final void onStuck(int secTimeout, long stuckPosition) {
        // The presenter's stuckReported flag is shared by every watchdog built for that presenter,
        // and compareAndSet lets only the first call through. The flag stays set even if the
        // reporting below fails, so there is no retry.
        if (!this.presenter.stuckReported.compareAndSet(false, true)) {
            return;
        }

        VideoPlayPresenter presenter = this.presenter;
        BaseVideoView videoView = this.videoView;
        try {
            AdResponse adResponse = presenter.adResponse;
            String videoUrl;
            if (adResponse != null) {
                videoUrl = adResponse.getMediaFile();
            } else {
                // Without an ad response, the URL field is sent as an empty string.
                videoUrl = "";
            }
            // A 5-second timeout gives the message "video stuck timeout 5s", which is used both in
            // the tracking event and by the error handler.
            String errorMsg = "video stuck timeout " + secTimeout + "s";
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [VideoPlayPresenter] video stuck triggered, position=" + stuckPosition
                            + " timeout=" + secTimeout + "s");
            TrackManager.getInstance()
                    .track(new TrackEventData(presenter.componentContext, "2000021")
                            .putData("error_code", Integer.valueOf(1008))
                            .putData("video_url", videoUrl)
                            .putData("error_msg", errorMsg)
                            .putExtra("watch_duration", Long.valueOf(presenter.watchDuration))
                            .putExtra("stuck_timeout", Integer.valueOf(secTimeout))
                            .putExtra("stuck_position", Long.valueOf(stuckPosition)));
            if (videoView == null) {
                // Falls back to the presenter's current video view when the watchdog was built
                // without one.
                videoView = presenter.videoView;
            }
            new VideoErrorHandler(presenter).onError(videoView, Const.ERROR_TYPE_PLAYER_CRASH, 1008, errorMsg);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [VideoPlayPresenter] triggerStuckError Failed: ", e));
        }
    }
}
