package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's Extractor. The stand-in player hands the file to
 * android.media.MediaPlayer, which demuxes it itself, so the extractors only mark the formats.
 */
public interface Extractor {
}
