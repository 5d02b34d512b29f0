/*
 * Countdown callback that reads and writes WebOnlyPlaybackController's shared flags directly;
 * nothing happens after stopped is set. Once playback has ended or the countdown is cancelled,
 * each tick resets the close timer. When the countdown finishes, it marks the countdown cancelled,
 * pauses playback and runs video completion.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

/**
 * 倒计时回调：计时中满足条件时重置关闭计时器，结束时停止播放并展示尾卡。
 */
public final class HybridProgressListener implements CountdownCallback {

    public final WebOnlyPlaybackController host;

    public HybridProgressListener(WebOnlyPlaybackController host) {
        this.host = host;
    }

    @Override
    public void onTick(long currentMs) {
        if (host.stopped) return;
        if (host.videoHost.presenter.playbackEnded.get() || host.countdownCancelled) {
            host.countdownCancelled = true;
            host.closeTimer.reset();
        }
    }

    @Override
    public void onFinish() {
        if (host.stopped) return;
        host.countdownCancelled = true;
        // 停止播放并展示尾卡
        host.videoHost.presenter.pausePlayback();
        host.videoHost.presenter.handleVideoComplete();
    }
}
