package com.vallania.sdk.base.common.video.view;

/**
 * The 2.0.4 template play component's name of VideoProgressCallback
 * (flow.components.PlaybackProgressListener).
 */
public interface OnPlayProgressListener extends VideoProgressCallback {
}
