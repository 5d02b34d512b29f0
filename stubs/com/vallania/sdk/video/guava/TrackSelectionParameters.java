package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's TrackSelectionParameters; the stand-in selects no tracks.
 */
public final class TrackSelectionParameters {
}
