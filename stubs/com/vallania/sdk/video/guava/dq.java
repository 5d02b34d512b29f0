package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's TrackSelectionParameters (dq); the stand-in selects no tracks.
 */
public final class dq {
}
