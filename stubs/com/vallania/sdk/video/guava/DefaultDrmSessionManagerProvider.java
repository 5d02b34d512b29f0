package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.exo.MediaItem;

/**
 * Stand-in for ExoPlayer's DefaultDrmSessionManagerProvider. The stand-in plays no DRM
 * content, so every configuration gets DRM_UNSUPPORTED.
 */
public final class DefaultDrmSessionManagerProvider {
    public static DrmSessionManager createManager(MediaItem.DrmConfiguration drmConfiguration) {
        return DrmSessionManager.DRM_UNSUPPORTED;
    }
}
