package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's Player.PositionInfo (a2); the stand-in reports no discontinuities.
 */
public final class a2 {
}
