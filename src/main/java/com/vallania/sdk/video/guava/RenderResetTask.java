package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.renderResetPlayer: no first frame within a second of READY resets the player.
 */
public final class RenderResetTask implements Runnable {
    public final VideoPlayerImpl player;

    public RenderResetTask(VideoPlayerImpl player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.resetPlayer();
    }
}
