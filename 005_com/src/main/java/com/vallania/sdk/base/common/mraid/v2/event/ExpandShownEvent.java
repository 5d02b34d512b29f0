package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The expand dialog was shown; the default bridge re-sends its current state.
 */
public final class ExpandShownEvent implements MraidEvent {

    @Override
    public int type() {
        return 4;
    }
}
