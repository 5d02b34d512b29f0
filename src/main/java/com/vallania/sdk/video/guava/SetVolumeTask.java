/*
 * Holds a volume until runOnUiThread runs it on the main thread.
 */
package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.setVolume on the UI thread.
 */
public final class SetVolumeTask implements Runnable {
    public final VideoPlayerImpl player;
    public final float volume;

    public SetVolumeTask(VideoPlayerImpl player, float volume) {
        this.player = player;
        this.volume = volume;
    }

    @Override
    public void run() {
        // Stored even without a player, so the later player build reapplies it.
        player.setVolumeImpl(volume);
    }
}
