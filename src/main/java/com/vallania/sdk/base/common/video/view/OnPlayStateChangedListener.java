package com.vallania.sdk.base.common.video.view;

/**
 * The 2.0.4 name of VideoStateListener (flow.components.PlayerStateListener).
 */
public interface OnPlayStateChangedListener extends VideoStateListener {
}
