package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's Mp3Extractor, one of the extractors VideoPlayerImpl bundles; MediaPlayer
 * demuxes the file itself.
 */
public final class Mp3Extractor implements Extractor {
}
