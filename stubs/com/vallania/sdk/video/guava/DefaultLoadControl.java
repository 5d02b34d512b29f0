package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's DefaultLoadControl; MediaPlayer does its own buffering.
 */
public final class DefaultLoadControl {
}
