package com.vallania.sdk.base.common.video.view;

/**
 * Player error listener of the 2.0.4 template play component (flow.components.PlayerErrorListener):
 * returns whether the error was handled.
 */
public interface OnPlayErrorListener {
    boolean onError(VideoPlayerView player, int what, int extra, String msg);
}
