package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.pause on the UI thread.
 */
public final class hs implements Runnable {
    public final VideoPlayerImpl a;

    public hs(VideoPlayerImpl player) {
        this.a = player;
    }

    @Override
    public void run() {
        a.pauseImpl();
    }
}
