package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's Mp4Extractor, one of the extractors VideoPlayerImpl bundles; MediaPlayer
 * demuxes the file itself.
 */
public final class Mp4Extractor implements Extractor {
}
