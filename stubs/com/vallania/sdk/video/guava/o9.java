package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's DrmSessionManager (o9); {@code a} is DRM_UNSUPPORTED, the one used
 * for local files.
 */
public class o9 {
    public static final o9 a = new o9();
}
