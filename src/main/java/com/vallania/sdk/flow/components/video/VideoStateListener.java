/*
 * Routes each player state change to the presenter. It first records the reporting view on the
 * presenter, then sends started, paused, completed and release states to the presenter's handlers
 * and buffering to ContextCleaner with the flow context. Any other state is only logged, and an
 * exception from a handler is logged here instead of reaching the player.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.PlayState;
import com.vallania.sdk.base.common.video.view.VideoStateCallback;
import com.vallania.sdk.base.common.video.view.VideoView;
import com.vallania.sdk.utils.ContextCleaner;

public final class VideoStateListener implements VideoStateCallback {
    public final VideoPlayPresenter presenter;

    public VideoStateListener(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onStateChanged(VideoView videoView, PlayState state) {
        try {
            // Set before the switch so that every handler called below works on the view that
            // reported this state.
            presenter.videoView = videoView;
            switch (state) {
                case STARTED:
                    presenter.onVideoStart();
                    break;
                case BUFFERING:
                    ContextCleaner.onBuffering(presenter.flowContext);
                    break;
                case PAUSED:
                    presenter.onVideoPause();
                    break;
                case COMPLETED:
                    presenter.onVideoComplete();
                    break;
                case RELEASE:
                    presenter.handleVideoRelease();
                    break;
                default:
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] onStateChanged call back default!");
                    break;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [VideoPlayPresenter] onStateChanged Failed: ", e));
        }
    }
}
