package com.vallania.sdk.flow.components.video;

import android.os.SystemClock;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.common.video.view.ProgressListener;

/**
 * The presenter's progress listener (the 2.0.7 presenter names it ProgressListener): each player
 * tick feeds the stuck monitor, the watch figures, the container's progress bar, the close and
 * reward countdowns, the quartile coordinator, the hybrid page's progress report and the
 * auto-open of the inline install at a position below completion.
 */
public final class VideoProgressListener implements ProgressListener {
    public final VideoPlayPresenter presenter;

    public VideoProgressListener(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onProgressChanged(IVideoPlayer player, long currentPosition, long duration) {
        // A zero or negative duration is skipped, which also keeps the percentage division from
        // dividing by zero.
        if (duration <= 0) return;
        VideoPlayPresenter presenter = this.presenter;
        try {
            if (presenter.videoView == null && presenter.componentContext != null
                    && presenter.componentContext.get("temp_adPlayerView") instanceof BaseVideoView) {
                presenter.videoView = (BaseVideoView) presenter.componentContext.get("temp_adPlayerView");
            }
            presenter.lastProgressTime = SystemClock.elapsedRealtime();
            if (presenter.stuckMonitor != null) {
                presenter.stuckMonitor.notifyProgress(currentPosition);
            }
            // For example, 37,000 of 60,000 gives 61 percent.
            int percent = (int) (currentPosition * 100L / duration);
            presenter.watchDuration = currentPosition;
            presenter.completionRate = (float) currentPosition / (float) duration;
            presenter.actualVideoDuration = duration;
            if (presenter.adContainer != null) {
                presenter.adContainer.setProgress(percent);
            }
            // The close and reward countdowns belong to the full-screen container only.
            if (presenter.adContainer instanceof FullScreenVideoContainer) {
                presenter.initCountdown(currentPosition, duration);
                presenter.assembleCountDown(currentPosition, duration);
            }
            if (presenter.videoView != null) {
                presenter.quartileTracker.reportProgress(percent, currentPosition, duration, presenter.muted, presenter.videoView);
            }
            if (presenter.hybridBridge != null) {
                presenter.hybridBridge.reportVideoProgress(currentPosition, duration);
            }
            // Positions of 1.0 or more are left to handleVideoComplete.
            float autoOpenPos = presenter.adResponse != null ? presenter.adResponse.getAutoOpenInlineInstallPos().video : 1.0F;
            if (autoOpenPos > 0F && autoOpenPos < 1.0F && presenter.completionRate >= autoOpenPos) {
                presenter.tryAutoOpenInlineInstall("video_progress");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [VideoPlayPresenter] onPlayProgressChanged Failed: ", e));
        }
    }
}
