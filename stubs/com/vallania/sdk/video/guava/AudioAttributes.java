package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's AudioAttributes; the stand-in keeps the defaults.
 */
public final class AudioAttributes {
}
