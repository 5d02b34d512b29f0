package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's Metadata; the stand-in reports none.
 */
public final class Metadata {
}
