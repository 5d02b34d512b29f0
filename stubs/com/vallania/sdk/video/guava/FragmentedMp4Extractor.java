package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's FragmentedMp4Extractor, one of the extractors VideoPlayerImpl bundles; MediaPlayer
 * demuxes the file itself.
 */
public final class FragmentedMp4Extractor implements Extractor {
}
