package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's MediaMetadata (i1); the stand-in reports none.
 */
public final class i1 {
}
