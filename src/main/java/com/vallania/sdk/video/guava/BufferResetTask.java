package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.bufferResetPlayer: a first buffering longer than six seconds resets the player.
 */
public final class BufferResetTask implements Runnable {
    public final VideoPlayerImpl player;

    public BufferResetTask(VideoPlayerImpl player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.resetPlayer();
    }
}
