package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's AdtsExtractor (x2), one of the extractors VideoPlayerImpl bundles; MediaPlayer
 * demuxes the file itself.
 */
public final class x2 implements za {
}
