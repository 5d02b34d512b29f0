package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's Player.Commands (x1); the stand-in reports no command changes.
 */
public final class x1 {
}
