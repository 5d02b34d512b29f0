package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The ad's layout or the configuration changed; the bridges get their layout again.
 */
public final class LayoutChangedEvent implements MraidEvent {

    @Override
    public int type() {
        return 10;
    }
}
