package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * Second half of VideoPlayerImpl.resetPlayer, after the old player was released: the state
 * machine goes back to IDLE and the same url is prepared again on the same view. Playback then
 * resumes from the READY handler when start() was asked for.
 */
public final class ResetPlayerTask implements Runnable {
    public final VideoPlayerImpl player;

    public ResetPlayerTask(VideoPlayerImpl player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.stateMachine.reset();
        player.prepare(player.mVideoUrl, player.view);
    }
}
