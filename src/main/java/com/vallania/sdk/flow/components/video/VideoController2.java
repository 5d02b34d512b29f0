package com.vallania.sdk.flow.components.video;

/**
 * The video side of a web-only (hybrid) playback: the presenter whose reward, countdown and
 * overlays the page's timers drive.
 */
public final class VideoController2 {
    public final VideoPlayPresenter presenter;

    public VideoController2(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }
}
