package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.renderResetPlayer: no first frame within a second of READY resets the player.
 */
public final class xr implements Runnable {
    public final VideoPlayerImpl a;

    public xr(VideoPlayerImpl player) {
        this.a = player;
    }

    @Override
    public void run() {
        a.resetPlayer();
    }
}
