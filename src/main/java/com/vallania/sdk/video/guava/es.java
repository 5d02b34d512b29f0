package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.start on the UI thread.
 */
public final class es implements Runnable {
    public final VideoPlayerImpl a;

    public es(VideoPlayerImpl player) {
        this.a = player;
    }

    @Override
    public void run() {
        a.startImpl();
    }
}
