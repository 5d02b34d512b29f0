package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The expand dialog was dismissed: an inline ad closes what it expanded.
 */
public final class DismissEvent implements MraidEvent {

    @Override
    public int type() {
        return 3;
    }
}
