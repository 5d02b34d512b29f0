package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's Player interface (b2), implemented by the stand-in SimplePlayer.
 */
public interface b2 {
}
