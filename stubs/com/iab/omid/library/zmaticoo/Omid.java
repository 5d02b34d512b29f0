/*
 * Stand-in for the IAB Open Measurement SDK (OMSDK, com.iab.omid.library.*), which is not served
 * on Maven Central. Only the classes and members the SDK calls are here. Sessions accept the calls
 * and record them (AdSession#events) instead of measuring.
 */
package com.iab.omid.library.zmaticoo;

import android.content.Context;

public final class Omid {
    private static volatile boolean active;
    private static volatile long lastActivity;

    private Omid() {
    }

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

    public static void updateLastActivity() {
        lastActivity = System.currentTimeMillis();
    }

    public static String getVersion() {
        return "1.4.12-Vallania";
    }
}
