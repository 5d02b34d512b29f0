package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's MediaItem.DrmConfiguration (x0); local files carry none.
 */
public final class x0 {
}
