package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The web view is about to navigate to a URL.
 */
public final class UrlLoadingEvent implements MraidEvent {
    public final String url;

    public UrlLoadingEvent(String url) {
        this.url = url;
    }

    @Override
    public int type() {
        return 14;
    }
}
