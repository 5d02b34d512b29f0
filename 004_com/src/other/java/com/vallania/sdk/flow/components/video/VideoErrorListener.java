/*
 * Handles a player error for a VideoPlayPresenter. It stores the failing view, tracks an error
 * event with the media URL, message and watch time, asks the executor to release the player, and
 * publishes the reward flag to the context. Only the first-frame error type then closes the banner
 * activity and reports onShowError to the listener. Other types release the executor instead, and
 * onError returns false on every path.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.view.AbstractVideoView;
import com.vallania.sdk.base.common.video.view.ErrorListener;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class VideoErrorListener implements ErrorListener {
    public final VideoPlayPresenter presenter;

    public VideoErrorListener(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean onError(AbstractVideoView view, int what, int extra, String msg) {
        try {
            // Stored on the presenter before anything else, so the presenter holds the view that
            // failed.
            presenter.videoView = view;
            TrackManager.getInstance().trackEvent(new TrackEventData(presenter.componentContext, "2000021")
                            .putExtra("error_code", extra)
                            .putExtra("video_url", presenter.adResponse.getMediaFile())
                            .putExtra("error_msg", msg)
                            .putParam("watch_duration", presenter.watchDuration)
            );
            TrackingApiProvider.invokeTracking(presenter.componentContext, "trackVideoError");
            // With no executor, neither the release_player state nor the executor release happens.
            if (presenter.executor != null) {
                ComponentIntermediateState state = new ComponentIntermediateState();
                state.type = "release_player";
                state.extras.put("config", presenter.config);
                presenter.executor.deliver(state);
            }

            if (presenter.componentContext != null) {
                // Publishes the presenter's isRewarded value under reward_available, even on this
                // error path.
                presenter.componentContext.put("reward_available", presenter.isRewarded);
            }

            // Error code 10 closes the ad and reports a show error; any other code only releases the executor
            if (what != Const.ERROR_TYPE_FIRST_FRAME) {
                if (presenter.executor != null) {
                    presenter.executor.release();
                }
                return false;
            }
        } catch (Exception e) {
            // A failure in the tracking or release steps returns here, so the activity is not
            // closed and no onShowError is sent.
            return false;
        }
        try {
            presenter.closeBannerActivity();

            if (presenter.componentContext != null && presenter.componentContext.listener != null) {
                presenter.componentContext.listener.dispatchCallback(
                        "onShowError", ComponentError.create(ComponentError.SHOW_FAILED_VIDEO_PLAY_FAIL));
            }
        } catch (Exception e) {
            // If closing or the callback throws, closing is tried once more and the failure is
            // logged. Anything thrown during that retry is swallowed.
            try {
                presenter.closeBannerActivity();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerVideoContainer] destroy Failed: " + e);
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
