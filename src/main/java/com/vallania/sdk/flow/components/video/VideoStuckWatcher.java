/*
 * Reports a stalled video once per presenter. The first onVideoStuck call sets the presenter's
 * shared stuckReported flag, logs the stall and sends a tracking event with the position, timeout
 * and watch duration. It then routes error code 1008 and the same message through
 * VideoErrorHandler as a player crash. Later calls return at once.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.view.VideoView;
import com.vallania.sdk.ads.banner.ErrorMessageFormatter;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * 视频卡住检测
 */
public final class VideoStuckWatcher {

    public final VideoPlayPresenter presenter;
    public final VideoView videoView;

    public VideoStuckWatcher(VideoPlayPresenter presenter, VideoView videoView) {
        this.presenter = presenter;
        this.videoView = videoView;
    }

    /** 触发视频卡住错误，仅首次调用生效 */
    public void onVideoStuck(int timeoutSeconds, long stuckPositionMs) {
        // compareAndSet lets exactly one caller through, even across threads or several watchers
        // sharing this presenter; nothing here resets the flag.
        if (!presenter.stuckReported.compareAndSet(false, true)) {
            return;
        }

        try {
            // With no ad response, the URL is reported as an empty string instead of failing.
            String videoUrl = presenter.adResponse != null ? presenter.adResponse.getMediaFile() : "";
            String errorMsg = "video stuck timeout " + timeoutSeconds + "s";
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] video stuck triggered, position=" + stuckPositionMs + " timeout=" + timeoutSeconds + "s");

            String finalVideoUrl = videoUrl;
            TrackManager.getInstance().track(new TrackEventData(presenter.componentContext, "2000021")
                    .addParam("error_code", Integer.valueOf(1008))
                    .addParam("video_url", finalVideoUrl)
                    .addParam("error_msg", errorMsg)
                    .putExtra("watch_duration", Long.valueOf(presenter.watchDuration))
                    .putExtra("stuck_timeout", Integer.valueOf(timeoutSeconds))
                    .putExtra("stuck_position", Long.valueOf(stuckPositionMs)));

            // A null view passed to the constructor falls back to the presenter's own view.
            VideoView videoViewToUse = videoView != null ? videoView : presenter.videoView;
            new VideoErrorHandler(presenter).onVideoError((com.vallania.sdk.base.common.video.view.BaseVideoView) videoViewToUse, Const.ERROR_TYPE_PLAYER_CRASH, 1008, errorMsg);
        } catch (Exception e) {
            // Errors are only logged here, and because the flag stays set, the stall is not
            // reported again.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [VideoPlayPresenter] triggerStuckError Failed: ", e));
        }
    }
}
