package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's Tracks; the stand-in reports no track changes.
 */
public final class Tracks {
}
