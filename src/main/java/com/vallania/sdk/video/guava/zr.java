package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl.setVolume on the UI thread.
 */
public final class zr implements Runnable {
    public final VideoPlayerImpl a;
    public final float b;

    public zr(VideoPlayerImpl player, float volume) {
        this.a = player;
        this.b = volume;
    }

    @Override
    public void run() {
        a.setVolumeImpl(b);
    }
}
