package com.vallania.sdk.base.network.bean;

/**
 * The VAST video events that carry tracker URLs; the names are the keys of "track_event" in the
 * ad answer.
 */
public enum VideoEventType {
    creativeView,
    start,
    firstQuartile,
    midpoint,
    thirdQuartile,
    complete,
    mute,
    unmute,
    pause,
    resume,
    close,
    closeLinear
}
