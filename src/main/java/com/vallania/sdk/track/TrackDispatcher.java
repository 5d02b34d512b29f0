/*
 * Starts a dedicated thread and binds a TrackEventHandler to its looper, so track messages run
 * there one by one.
 */
package com.vallania.sdk.track;

import android.os.HandlerThread;

public final class TrackDispatcher {

    public final TrackEventHandler eventHandler;


    public TrackDispatcher() {
        HandlerThread trackThread = new HandlerThread("director_thread_track");
        trackThread.start();
        eventHandler = new TrackEventHandler(trackThread.getLooper());
    }

}
