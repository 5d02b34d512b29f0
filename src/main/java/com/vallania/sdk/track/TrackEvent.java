/*
 * Models one analytics track event on top of TrackEventData, adding the fields used to store,
 * prioritise and report it. Every setter calls putData or putExtraData in the superclass and
 * returns this, so calls can be chained without falling back to the superclass type. The many
 * aliases only offer different names for those two stores.
 */
package com.vallania.sdk.track;

import java.io.Serializable;

import org.json.JSONObject;

import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;

/**
 * toString always prints polling as 0, because no such field exists. isHb starts at 0 unless it is
 * set.
 */
public final class TrackEvent extends TrackEventData implements Serializable {
    public String eventId;
    public TrackEventType eventType;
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

    /** A stored event, filled field by field. */
    public TrackEvent() {
        super();
    }

    /** An event named eventName, composed from the context (see {@link TrackEventData}). */
    public TrackEvent(ComponentContext context, String eventName) {
        super(context, eventName);
    }

    /**
     * Matches the (context, eventName) constructor with the arguments swapped.
     */
    public TrackEvent(String eventName, ComponentContext context) {
        super(context, eventName);
    }

    /**
     * Also hands the ad response to the superclass when it builds the event.
     */
    public TrackEvent(AdResponse adResponse, ComponentContext context, String eventName) {
        super(adResponse, context, eventName);
    }

    /**
     * Calls the superclass, then returns this. Chained calls therefore keep the TrackEvent type
     * and can reach its fields.
     */
    @Override
    public TrackEvent putExtraData(String key, Object value) {
        super.putExtraData(key, value);
        return this;
    }

    @Override
    public TrackEvent putData(String key, Object value) {
        super.putData(key, value);
        return this;
    }

    @Override
    public TrackEvent putParam(String key, Object value) {
        return putData(key, value);
    }

    @Override
    public TrackEvent setData(String key, Object value) {
        return putData(key, value);
    }

    @Override
    public TrackEvent put(String key, Object value) {
        return putData(key, value);
    }

    @Override
    public TrackEvent putValue(String key, Object value) {
        return putData(key, value);
    }

    /**
     * Unlike most aliases here, this one writes to the extra data, not to the main data.
     */
    @Override
    public TrackEvent putExtra(String key, Object value) {
        return putExtraData(key, value);
    }

    @Override
    public TrackEvent addParam(String key, Object value) {
        return putData(key, value);
    }

    @Override
    public TrackEvent addData(String key, Object value) {
        return putData(key, value);
    }

    @Override
    public TrackEvent putString(String key, Object value) {
        return putData(key, value);
    }

    @Override
    public TrackEvent append(String key, Object value) {
        return putData(key, value);
    }

    /**
     * The boolean is autoboxed to Boolean, then stored through putData like the other values.
     */
    @Override
    public TrackEvent addBooleanParam(String key, boolean value) {
        return putData(key, value);
    }

    @Override
    public TrackEvent addExtra(String key, Object value) {
        // Another alias for the extra data, the same as putExtra.
        return putExtraData(key, value);
    }

    /**
     * Labels eventType as trackEventType, and eventName is inherited. A null eventData prints as
     * "null" through string concatenation.
     */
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
