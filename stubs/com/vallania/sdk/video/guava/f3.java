package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's MediaSource (f3).
 */
public interface f3 {
}
