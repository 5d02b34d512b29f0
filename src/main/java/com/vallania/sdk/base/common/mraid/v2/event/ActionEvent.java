package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The internal browser changed state (2: closed).
 */
public final class ActionEvent extends BrowserStateEvent {
    public ActionEvent(int state) {
        super(state);
    }
}
