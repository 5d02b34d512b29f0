package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's PlaybackParameters; the stand-in plays at normal speed.
 */
public final class PlaybackParameters {
}
