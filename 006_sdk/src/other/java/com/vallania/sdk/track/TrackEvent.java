/*
 * Serializable record of one stored tracking event: its ids, type, status, priority, isHb flag,
 * storage time and a JSON payload, with a string form for logging.
 */
package com.vallania.sdk.track;

import java.io.Serializable;

import org.json.JSONObject;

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

    @Override
    public String toString() {
        // The polling entry is printed as a constant 0 rather than read from a field, the same
        // value ReportTask sends for every event.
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
