package com.vallania.sdk.track;

/**
 * Whether a stored event is sent for the first time or again; its ordinal goes out as "retry".
 */
public enum TrackEventType {
    TRACK_EVENT_TYPE_APPLICATION,
    TRACK_EVENT_TYPE_RETRY
}
