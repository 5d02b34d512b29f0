package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's DefaultLoadControl (o6); MediaPlayer does its own buffering.
 */
public final class o6 {
}
