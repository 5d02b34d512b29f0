package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The ad was clicked, with the URL it asks to open.
 */
public final class ClickEvent implements MraidEvent {
    public final String url;

    public ClickEvent(String url) {
        this.url = url;
    }

    @Override
    public int type() {
        return 9;
    }
}
