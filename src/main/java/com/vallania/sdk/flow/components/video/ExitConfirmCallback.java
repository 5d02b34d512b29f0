package com.vallania.sdk.flow.components.video;

/**
 * Hands the exit-confirm dialog the presenter of the video being closed, so its buttons can close
 * the ad or resume playback.
 */
public final class ExitConfirmCallback {
    public final VideoPlayPresenter presenter;

    public ExitConfirmCallback(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }
}
