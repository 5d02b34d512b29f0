package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's MediaSource.
 */
public interface MediaSource {
}
