package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * An event of an MRAID ad view. MraidAdView.dispatchCommand routes it by type() - 1.
 */
public interface MraidEvent {
    int type();
}
