package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * A URL from the internal browser, opened outside the ad.
 */
public final class UrlEvent extends OpenBrowserEvent {
    public UrlEvent(String url) {
        super(url);
    }
}
