/*
 * Starts a background HandlerThread and binds a TrackHandler to its looper; if anything throws,
 * handler stays null.
 */
package com.vallania.sdk.track;

import android.os.HandlerThread;

public final class TrackDirector {

    public TrackHandler handler = null;

    public TrackDirector() {
        try {
            HandlerThread thread = new HandlerThread("director_thread_track");
            thread.start();
            handler = new TrackHandler(thread.getLooper());
        } catch (Throwable ignored) {
        }
    }
}
