package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.bufferResetPlayer: a first buffering longer than six seconds resets the player.
 */
public final class ks implements Runnable {
    public final VideoPlayerImpl a;

    public ks(VideoPlayerImpl player) {
        this.a = player;
    }

    @Override
    public void run() {
        a.resetPlayer();
    }
}
