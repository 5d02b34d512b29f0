package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's DrmSessionManager; DRM_UNSUPPORTED is the one used for local
 * files.
 */
public class DrmSessionManager {
    public static final DrmSessionManager DRM_UNSUPPORTED = new DrmSessionManager();
}
