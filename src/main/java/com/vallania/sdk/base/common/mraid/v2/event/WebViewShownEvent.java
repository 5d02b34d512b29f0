package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The MRAID web view was attached while shown.
 */
public final class WebViewShownEvent extends ShowEvent {
    public WebViewShownEvent(com.vallania.sdk.base.common.mraid.v2.MraidBridge bridge) {
        super(bridge);
    }
}
