package com.vallania.sdk.base.common.video.view;

/**
 * Player error listener of the 2.0.2 template play component (TemplatePlayErrorListener).
 */
public interface VideoErrorListener {
    void onError(VideoPlayerView player, int errorType, int code, String msg);
}
