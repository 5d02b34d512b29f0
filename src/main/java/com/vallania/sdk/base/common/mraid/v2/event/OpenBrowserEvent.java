package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * A URL to open outside the ad.
 */
public class OpenBrowserEvent implements MraidEvent {
    public final String url;

    public OpenBrowserEvent(String url) {
        this.url = url;
    }

    @Override
    public int type() {
        return 8;
    }
}
