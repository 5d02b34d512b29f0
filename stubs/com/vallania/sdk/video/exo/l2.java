package com.vallania.sdk.video.exo;

import android.view.SurfaceView;

/**
 * Stand-in for ExoPlayer's SimpleExoPlayer under its obfuscated name (l2), with the members
 * VideoPlayerImpl calls: b the ExoPlayerImpl (a0), c the constructor-finished condition, p()
 * getDuration, o() getPlaybackState, j() getPlayWhenReady, h() getPlaybackSuppressionReason,
 * n() getCurrentWindowIndex, a(int, long) seekTo, a(boolean) setPlayWhenReady,
 * a(SurfaceView) setVideoSurfaceView, a(z1) removeListener, q() prepare.
 */
public class l2 extends SimplePlayer {
    public final a0 b;
    public final ConditionVariable c;

    public l2(v builder) {
        super(new a0(builder));
        this.b = (a0) impl;
        this.c = readyCondition;
    }

    public long p() {
        c.block();
        return b.getDuration();
    }

    public int o() {
        c.block();
        return b.getPlaybackState();
    }

    public boolean j() {
        c.block();
        return b.getPlayWhenReady();
    }

    public int h() {
        c.block();
        return b.getPlaybackSuppressionReason();
    }

    public int n() {
        c.block();
        return b.getCurrentWindowIndex();
    }

    public void a(int windowIndex, long positionMs) {
        c.block();
        b.seekTo(windowIndex, positionMs);
    }

    public void a(boolean playWhenReady) {
        setPlayWhenReady(playWhenReady);
    }

    public void a(SurfaceView surfaceView) {
        setVideoSurfaceView(surfaceView);
    }

    public void a(z1 listener) {
        c.block();
        b.l.remove(listener);
    }

    public void q() {
        c.block();
        b.prepare();
    }
}
