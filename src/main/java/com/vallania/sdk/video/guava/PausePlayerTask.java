/*
 * Runnable that pause() hands to runOnUiThread, which runs it inline when pause() is already on
 * the main thread.
 */
package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.pause on the UI thread.
 */
public final class PausePlayerTask implements Runnable {
    public final VideoPlayerImpl player;

    public PausePlayerTask(VideoPlayerImpl player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.pauseImpl();
    }
}
