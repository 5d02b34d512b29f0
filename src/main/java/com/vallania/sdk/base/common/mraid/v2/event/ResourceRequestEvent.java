package com.vallania.sdk.base.common.mraid.v2.event;

/**
 * The page asked for the SDK's MRAID resources; null when the page has none.
 */
public final class ResourceRequestEvent implements MraidEvent {
    public final String resource;

    public ResourceRequestEvent(String resource) {
        this.resource = resource;
    }

    @Override
    public int type() {
        return 12;
    }
}
