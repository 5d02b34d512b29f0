/*
 * Holds a seek position until runOnUiThread runs it on the main thread.
 */
package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.seekTo on the UI thread.
 */
public final class SeekTask implements Runnable {
    public final VideoPlayerImpl player;
    public final long position;

    public SeekTask(VideoPlayerImpl player, long position) {
        this.player = player;
        this.position = position;
    }

    @Override
    public void run() {
        // seekToImpl clamps here, e.g. 12000 with duration 10000 becomes 9998.
        player.seekToImpl(position);
    }
}
