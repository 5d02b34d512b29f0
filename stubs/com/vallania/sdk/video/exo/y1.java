package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's Player.Events (y1); the stand-in sends no onEvents.
 */
public final class y1 {
}
