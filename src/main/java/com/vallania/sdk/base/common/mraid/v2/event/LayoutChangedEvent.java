package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The ad's layout changed; the default bridge re-sends its current state.
 */
public final class LayoutChangedEvent implements MraidEvent {

    @Override
    public int type() {
        return 4;
    }
}
