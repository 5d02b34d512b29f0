package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The expand dialog was shown; the bridges are laid out for the expanded state.
 */
public final class ExpandShownEvent implements MraidEvent {

    @Override
    public int type() {
        return 10;
    }
}
