/*
 * A one-second tick posted on the presenter's mainHandler that drives two counters shared with
 * VideoPlayPresenter. It decrements countdownSeconds, and once that goes below zero it marks the
 * presenter isDestroyed, shows the close view and tracks "close_button_show" a single time. It
 * also shows the remaining videoDurationSeconds as the title. A tick while paused returns without
 * reposting itself.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * 通用倒计时任务
 *
 * <p>负责关闭按钮倒计时，以及视频总时长倒计时（底部标题）。</p>
 * <p>该类持有对 {@link VideoPlayPresenter} 的引用，供 Handler 调度使用。</p>
 */
public final class CountdownRunnable implements Runnable {

    public final VideoPlayPresenter presenter;
    /**
     * The counter keeps dropping on every later tick, so this flag stops the close event from
     * being tracked more than once per instance.
     */
    public boolean closeTracked;
    public CountdownRunnable(VideoPlayPresenter presenter) {
        this.presenter = presenter;
        this.closeTracked = false;
    }

    @Override
    public void run() {
        try {
            if (presenter.isPaused) {
                return;
            }

            // 关闭按钮倒计时逻辑
            {
                presenter.countdownSeconds--;
                // With countdownSeconds 3, successive ticks give 2, 1, 0 and -1, so the close view
                // first appears on the fourth tick and is shown again on each tick after that.
                if (presenter.countdownSeconds < 0) {
                    presenter.isDestroyed = true;
                    IAdContainer containerView = presenter.adContainer;
                    if (containerView != null) {
                        containerView.showCloseView();
                    }

                    if (!closeTracked) {
                        closeTracked = true;
                        TrackManager.getInstance().trackEvent(new TrackEventData(presenter.componentContext, "close_button_show")
                                .putParam("watch_duration", presenter.watchDuration));
                    }
                }
            }

            // 视频时长倒计时逻辑（底部标题）
            if (presenter.videoDurationSeconds > 0) {
                if (presenter.adContainer != null) {
                    presenter.adContainer.setTitle(presenter.videoDurationSeconds + "S");
                }
                presenter.videoDurationSeconds--;
                // Rescheduling depends only on the duration counter. With videoDurationSeconds 2,
                // ticks show "2S" and "1S", and the next tick shows "0S" and stops, which also
                // halts the close countdown.
                presenter.mainHandler.postDelayed(this, 1000);
            } else {
                if (presenter.adContainer != null) {
                    presenter.adContainer.setTitle("0S");
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] countdownRunnable run Failed: ", e));
        }
    }
}
