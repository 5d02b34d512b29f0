package com.vallania.sdk.track;

/**
 * Whether a stored event is sent for the first time or again; its ordinal goes out as "retry".
 */
public enum TrackEventType implements TrackEventProcessor {
    TRACK_EVENT_TYPE_APPLICATION,
    TRACK_EVENT_TYPE_RETRY;

    /** The event's type is its processor (TrackHandler); both pass the event on unchanged, as 002's IdentityEventProcessor. */
    @Override
    public Serializer getSerializer() {
        return event -> event;
    }
}
