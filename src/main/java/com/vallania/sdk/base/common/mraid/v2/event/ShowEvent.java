package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * A web view became visible; its bridge re-sends its state.
 */
public class ShowEvent implements MraidEvent {
    public final com.vallania.sdk.base.common.mraid.v2.MraidBridge bridge;

    public ShowEvent(com.vallania.sdk.base.common.mraid.v2.MraidBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public int type() {
        return 11;
    }
}
