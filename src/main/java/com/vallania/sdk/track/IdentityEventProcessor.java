/*
 * Serializer that hands back the same event unchanged.
 */
package com.vallania.sdk.track;

/**
 * 恒等{@link TrackEventProcessor.Serializer}
 */
public final class IdentityEventProcessor implements TrackEventProcessor.Serializer {

    @Override
    public TrackEvent serialize(TrackEvent event) {
        return event;
    }
}
