package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's PlaybackParameters (v1); the stand-in plays at normal speed.
 */
public final class v1 {
}
