package com.vallania.sdk.base.common.video.view;

/**
 * Receives player and view errors from BaseVideoView.notifyError: the error type (10 before the
 * first frame, 11 player crash, 12 view crash), the extra code and the message.
 */
public interface ErrorListener {
    boolean onVideoError(BaseVideoView view, int what, int extra, String message);
}
