package com.vallania.sdk.base.common.video.view;

/**
 * First-frame listener of the 2.0.4 video presenter (flow.components.video.VideoFirstFrameListener).
 */
public interface VideoFirstFrameCallback {
    void onFirstFrame(VideoView videoView);
}
