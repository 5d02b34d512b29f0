package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's IllegalSeekPositionException.
 */
public final class IllegalSeekPositionException extends IllegalStateException {
    /**
     * Unlike ExoPlayer's, it holds no timeline, window index or position.
     */
    public IllegalSeekPositionException() {
        super("Illegal seek position");
    }
}
