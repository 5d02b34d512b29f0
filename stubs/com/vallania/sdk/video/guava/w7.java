package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.exo.x0;

/**
 * Stand-in for ExoPlayer's DefaultDrmSessionManagerProvider (w7). The stand-in plays no DRM
 * content, so every configuration gets DRM_UNSUPPORTED.
 */
public final class w7 {
    public static o9 a(x0 drmConfiguration) {
        return o9.a;
    }
}
