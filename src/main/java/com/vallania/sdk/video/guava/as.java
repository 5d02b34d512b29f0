package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.seekTo on the UI thread.
 */
public final class as implements Runnable {
    public final VideoPlayerImpl a;
    public final long b;

    public as(VideoPlayerImpl player, long position) {
        this.a = player;
        this.b = position;
    }

    @Override
    public void run() {
        a.seekToImpl(b);
    }
}
