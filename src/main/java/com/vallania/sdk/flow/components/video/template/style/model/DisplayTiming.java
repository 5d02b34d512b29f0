package com.vallania.sdk.flow.components.video.template.style.model;

/**
 * When a component shows: after showDelay seconds, hidden again hideDelay seconds after that
 * (0 keeps it shown).
 */
public final class DisplayTiming {
    public int showDelay;
    public int hideDelay;
}
