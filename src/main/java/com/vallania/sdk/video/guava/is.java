package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.release (and the release before a reset) on the UI thread.
 */
public final class is implements Runnable {
    public final VideoPlayerImpl a;
    public final boolean b;

    public is(VideoPlayerImpl player, boolean stop) {
        this.a = player;
        this.b = stop;
    }

    @Override
    public void run() {
        a.releaseImplOnUI(b);
    }
}
