package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.release (and the release before a reset) on the UI thread.
 */
public final class ReleasePlayerTask implements Runnable {
    public final VideoPlayerImpl player;
    public final boolean stop;

    public ReleasePlayerTask(VideoPlayerImpl player, boolean stop) {
        this.player = player;
        this.stop = stop;
    }

    @Override
    public void run() {
        player.releaseImplOnUI(stop);
    }
}
