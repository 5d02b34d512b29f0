package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's MatroskaExtractor (vf), one of the extractors VideoPlayerImpl bundles; MediaPlayer
 * demuxes the file itself.
 */
public final class vf implements za {
}
