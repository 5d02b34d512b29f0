/*
 * Posted by start() only outside IDLE and RELEASE; it runs startImpl on the main thread.
 */
package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.start on the UI thread.
 */
public final class StartPlayerTask implements Runnable {
    public final VideoPlayerImpl player;

    public StartPlayerTask(VideoPlayerImpl player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.startImpl();
    }
}
