package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The ad view asks for a fresh layout without animation.
 */
public final class CloseEvent implements MraidEvent {

    @Override
    public int type() {
        return 13;
    }
}
