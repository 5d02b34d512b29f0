package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's AudioAttributes (guava.t1); the stand-in keeps the defaults.
 */
public final class t1 {
}
