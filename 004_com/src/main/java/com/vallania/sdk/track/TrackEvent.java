package com.vallania.sdk.track;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * toString always prints polling as 0, because no such field exists. isHb starts at 0 unless it is
 * set.
 */
public final class TrackEvent implements Serializable {
    public String eventId;
    public TrackEventType eventType;
    public String eventName;
    public String sessionId;
    public int eventStatus;
    public int eventPriority;
    public int isHb = 0;
    public long eventStorageTime;
    public JSONObject eventData;
    /** 2 sends the event alone instead of merging it. */
    public int reportMode;
    /** Prepares the event on the track handler; events without one are not reported there. */
    public TrackEventProcessor processor;

    @Override
    public final String toString() {
        return "TrackEvent{" +
                "eventId='" + eventId + '\'' +
                ", trackEventType=" + eventType +
                ", eventName='" + eventName + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", eventStatus=" + eventStatus +
                ", eventPriority=" + eventPriority +
                ", isHb=" + isHb +
                ", polling=" + 0 +
                ", eventStorageTime=" + eventStorageTime +
                ", eventData=" + eventData +
                '}';
    }

}
