/*
 * Stand-in for the IAB Open Measurement SDK (OMSDK, com.iab.omid.library.*), which is not served
 * on Maven Central. Only the classes and members the SDK calls are here. Sessions accept the calls
 * and record them (AdSession#events) instead of measuring.
 */
package com.iab.omid.library.zmaticoo.adsession.media;

import com.iab.omid.library.zmaticoo.adsession.AdSession;
import com.iab.omid.library.zmaticoo.adsession.MediaEventsAccess;

/**
 * Checks each media call's arguments and then records only the event's name in the session, after
 * claiming the session once through MediaEventsAccess.
 */
public final class MediaEvents {
    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        MediaEventsAccess.claim(adSession);
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        checkVolume(mediaPlayerVolume);
        // Only the name is recorded and the duration and volume are dropped, whereas the OMSDK
        // sends both values with its start event.
        MediaEventsAccess.record(adSession, "start");
    }

    public void firstQuartile() {
        MediaEventsAccess.record(adSession, "firstQuartile");
    }

    public void midpoint() {
        MediaEventsAccess.record(adSession, "midpoint");
    }

    public void thirdQuartile() {
        MediaEventsAccess.record(adSession, "thirdQuartile");
    }

    public void complete() {
        MediaEventsAccess.record(adSession, "complete");
    }

    public void pause() {
        MediaEventsAccess.record(adSession, "pause");
    }

    public void resume() {
        MediaEventsAccess.record(adSession, "resume");
    }

    public void bufferStart() {
        MediaEventsAccess.record(adSession, "bufferStart");
    }

    public void bufferFinish() {
        MediaEventsAccess.record(adSession, "bufferFinish");
    }

    public void skipped() {
        MediaEventsAccess.record(adSession, "skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        MediaEventsAccess.record(adSession, "volumeChange");
    }

    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) {
            throw new IllegalArgumentException("InteractionType is null");
        }
        MediaEventsAccess.record(adSession, "adUserInteraction");
    }

    private static void checkVolume(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
    }
}
