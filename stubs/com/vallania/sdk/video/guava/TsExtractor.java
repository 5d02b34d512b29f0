package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's TsExtractor, one of the extractors VideoPlayerImpl bundles; MediaPlayer
 * demuxes the file itself.
 */
public final class TsExtractor implements Extractor {
}
