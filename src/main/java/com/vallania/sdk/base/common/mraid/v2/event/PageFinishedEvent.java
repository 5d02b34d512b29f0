package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * A page finished loading; animated is true when it was the pending (expanded) web view.
 */
public final class PageFinishedEvent implements MraidEvent {
    public final String url;
    public final boolean animated;

    public PageFinishedEvent(String url, boolean animated) {
        this.url = url;
        this.animated = animated;
    }

    @Override
    public int type() {
        return 1;
    }
}
