package com.vallania.sdk.track;

/**
 * Prepares an event for reporting on the track handler's thread.
 */
public interface TrackEventProcessor {
    Serializer getSerializer();

    /** Turns an event into the form that is reported. */
    interface Serializer {
        TrackEvent serialize(TrackEvent event);
    }
}
