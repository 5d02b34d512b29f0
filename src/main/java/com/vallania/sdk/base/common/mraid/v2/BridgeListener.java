package com.vallania.sdk.base.common.mraid.v2;

/**
 * Target of the "bridge" scheme commands: events go to the ad view, impression flags to the state.
 */
public final class BridgeListener {
    public final MraidAdView eventDispatcher;
    public final StateController adSession;

    public BridgeListener(MraidAdView eventDispatcher, StateController adSession) {
        this.eventDispatcher = eventDispatcher;
        this.adSession = adSession;
    }
}
