package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's VideoSize (ps): {@code a} width, {@code b} height in pixels.
 */
public final class ps {
    public final int a;
    public final int b;

    public ps(int width, int height) {
        this.a = width;
        this.b = height;
    }
}
