package com.vallania.sdk.video.exo;

import android.view.SurfaceView;

/**
 * Stand-in for ExoPlayer's SimpleExoPlayer, under the name 009_video's surface callbacks use.
 * Holds the player (impl) and its "constructor finished" condition, and forwards calls to it
 * after blocking on that condition, as SimpleExoPlayer does. The obfuscated members that
 * VideoPlayerImpl calls are in the subclass l2.
 */
public class SimplePlayer implements b2 {
    public final ConditionVariable readyCondition;
    public final PlayerImpl impl;

    public SimplePlayer(PlayerImpl impl) {
        this.readyCondition = new ConditionVariable(false);
        this.impl = impl;
        readyCondition.open();
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        readyCondition.block();
        impl.setVideoSurfaceView(surfaceView);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        readyCondition.block();
        impl.setPlayWhenReady(playWhenReady);
    }

    public long getCurrentPosition() {
        readyCondition.block();
        return impl.getCurrentPosition();
    }
}
