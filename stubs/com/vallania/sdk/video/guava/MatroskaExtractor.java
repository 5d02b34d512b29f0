package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's MatroskaExtractor, one of the extractors VideoPlayerImpl bundles; MediaPlayer
 * demuxes the file itself.
 */
public final class MatroskaExtractor implements Extractor {
}
