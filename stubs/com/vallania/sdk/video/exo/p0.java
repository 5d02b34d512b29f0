package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's IllegalSeekPositionException (p0).
 */
public final class p0 extends IllegalStateException {
    public p0() {
        super("Illegal seek position");
    }
}
