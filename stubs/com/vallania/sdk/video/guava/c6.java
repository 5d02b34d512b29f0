package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's DataSource.Factory (c6). MediaPlayer reads the file itself.
 */
public interface c6 {
}
