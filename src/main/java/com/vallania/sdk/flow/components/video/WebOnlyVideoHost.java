package com.vallania.sdk.flow.components.video;

/**
 * The video side of a web-only (hybrid) playback: the presenter whose reward, countdown and
 * overlays the page's timers drive.
 */
public final class WebOnlyVideoHost {
    public final VideoPlayPresenter presenter;

    public WebOnlyVideoHost(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }
}
