package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's Tracks (u2); the stand-in reports no track changes.
 */
public final class u2 {
}
