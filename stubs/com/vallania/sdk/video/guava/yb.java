package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's FragmentedMp4Extractor (yb), one of the extractors VideoPlayerImpl bundles; MediaPlayer
 * demuxes the file itself.
 */
public final class yb implements za {
}
