package com.vallania.sdk.base.common.video.view;

/**
 * First-frame listener of the 2.0.4 template play component (flow.components.FirstFrameListener).
 */
public interface OnFirstFrameListener {
    void onFirstFrame(VideoPlayerView player);
}
