package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's VideoSize: width and height in pixels.
 */
public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
