package com.vallania.sdk.base.common.video.view;

/**
 * Progress listener of the 2.0.4 video presenter (flow.components.video.VideoProgressListener),
 * in ms.
 */
public interface VideoProgressCallback {
    void onPlayProgressChanged(long currentPosition, long duration);
}
