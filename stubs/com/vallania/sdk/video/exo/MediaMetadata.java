package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's MediaMetadata; the stand-in reports none.
 */
public final class MediaMetadata {
}
