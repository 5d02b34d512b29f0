/*
 * Carries a browser state number under event type 7; ActionEvent extends it without overriding
 * type, so both report type 7.
 */
package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The internal browser opened (1) or closed (2).
 */
public class BrowserStateEvent implements MraidEvent {
    public final int state;

    public BrowserStateEvent(int state) {
        this.state = state;
    }

    @Override
    public int type() {
        return 7;
    }
}
