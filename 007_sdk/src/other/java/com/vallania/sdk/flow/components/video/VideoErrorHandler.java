/*
 * Handles a playback error from the video player view. It records the failing view on the
 * presenter, sends an error tracking event and a trackVideoError call, and asks the flow executor
 * to release the player for ad types other than native-video and banner-video. It also stores
 * reward availability in the flow context. The error type then decides the rest: a first-frame
 * error releases the player and dispatches a show-failed error, while any other type at most
 * releases the flow executor. Every path, including every caught exception, returns false.
 */
package com.vallania.sdk.flow.components.video;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.view.VideoErrorListener;
import com.vallania.sdk.base.common.video.view.VideoPlayerView;
import com.vallania.sdk.flow.model.ComponentError;

public final class VideoErrorHandler implements VideoErrorListener {

    public final VideoPlayPresenter presenter;

    public VideoErrorHandler(
            VideoPlayPresenter presenter
    ) {
        this.presenter = presenter;
    }

    @Override
    public boolean onVideoError(VideoPlayerView playerView, int what, int extra,
                                String errorMsg) {
        try {
            // The failing view is stored before anything else, so it is recorded even if the
            // tracking below throws.
            presenter.playerView = playerView;
            com.vallania.sdk.track.EventTracker.getInstance().track(
                    new com.vallania.sdk.track.TrackEvent(presenter.flowContext, "2000021")
                            .put("error_code", extra)
                            .put("video_url", presenter.adResponse.getMediaFile())
                            .put("error_msg", errorMsg)
                            .append("watch_duration", presenter.watchDuration));
            com.vallania.sdk.flow.api.TrackingApiProvider.track(presenter.flowContext, "trackVideoError");
            // Native-video and banner-video ads skip the release_player message. For every other
            // type, the message carries the presenter's config.
            if (presenter.flowExecutor != null && !TextUtils.equals(presenter.adResponse.getAdType(), "native-video") && !TextUtils.equals(presenter.adResponse.getAdType(), "banner-video")) {
                com.vallania.sdk.flow.model.EventMessage message = new com.vallania.sdk.flow.model.EventMessage();
                message.type = "release_player";
                message.params.put("config", presenter.config);
                presenter.flowExecutor.execute(message);
            }
            if (presenter.flowContext != null) {
                presenter.flowContext.put("reward_available", presenter.rewardAvailable);
            }
            // Only error code 10 releases the player and reports a show error
            if (what != Const.ERROR_TYPE_FIRST_FRAME) {
                if (presenter.flowExecutor != null) {
                    presenter.flowExecutor.release();
                }
                return false;
            }
            // If releasing or dispatching throws, the catch calls releasePlayer once more and logs
            // the first exception. A second failure is swallowed, and the method still returns
            // false.
            try {
                presenter.releasePlayer();
                if (presenter.flowContext != null && presenter.flowContext.dispatcher != null) {
                    presenter.flowContext.dispatcher.dispatch("onShowError", ComponentError.create(ComponentError.SHOW_FAILED_VIDEO_PLAY_FAIL));
                    return false;
                }
                return false;
            } catch (Exception e) {
                try {
                    presenter.releasePlayer();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerVideoContainer] destroy Failed: " + e);
                    return false;
                } catch (Exception ignored) {
                    return false;
                }
            }
        } catch (Exception ignored) {
            return false;
        }
    }
}
