package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The page reported its impression (the flag is already set when this is sent).
 */
public final class ImpressionEvent implements MraidEvent {

    @Override
    public int type() {
        return 15;
    }
}
