package com.vallania.sdk.flow.components;

import android.app.Activity;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The open AdActivity of each show, by the broadcast id ShowAdComponent gives it in the launch
 * intent; AdActivity puts itself in on create and takes itself out on destroy.
 */
public final class AdActivityRegistry {
    public static final AtomicLong nextId = new AtomicLong(0L);
    public static final ConcurrentHashMap<Long, Activity> activities = new ConcurrentHashMap<>();

    private AdActivityRegistry() {
    }
}
