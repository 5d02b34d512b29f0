/*
 * Stand-in for the IAB Open Measurement SDK (OMSDK, com.iab.omid.library.*), which is not served
 * on Maven Central. Only the classes and members the SDK calls are here. Sessions accept the calls
 * and record them (AdSession#events) instead of measuring.
 */
package com.iab.omid.library.zmaticoo.adsession;

/** Lets MediaEvents (another package) reach the session's package-private state. */
public final class MediaEventsAccess {
    private MediaEventsAccess() {
    }

    public static void claim(AdSession adSession) {
        if (adSession.configuration.mediaEventsOwner != Owner.NATIVE) {
            throw new IllegalStateException("Cannot create MediaEvents for JavaScript AdSession");
        }
        if (adSession.hasMediaEvents) {
            throw new IllegalStateException("MediaEvents already exists for AdSession");
        }
        adSession.hasMediaEvents = true;
    }

    public static void record(AdSession adSession, String event) {
        adSession.record(event);
    }
}
