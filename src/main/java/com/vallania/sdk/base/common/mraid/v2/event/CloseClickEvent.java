package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The close area of a resized ad was clicked.
 */
public final class CloseClickEvent implements MraidEvent {

    @Override
    public int type() {
        return 5;
    }
}
