/*
 * Starts a dedicated HandlerThread on construction and binds a TrackEventHandler to its looper, so
 * track messages are handled on that thread.
 */
package com.vallania.sdk.track;

import android.os.HandlerThread;

public final class TrackDispatcher {

    public final TrackEventHandler handler;

    public TrackDispatcher() {
        HandlerThread handlerThread = new HandlerThread("director_thread_track");
        handlerThread.start();
        handler = new TrackEventHandler(handlerThread.getLooper());
    }
}
