package com.vallania.sdk.base.common.video.view;

/**
 * First-frame listener of the 2.0.2 template play component (TemplatePlayFirstFrameListener).
 */
public interface VideoFirstFrameListener {
    void onFirstFrame();
}
