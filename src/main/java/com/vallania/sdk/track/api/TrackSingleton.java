/*
 * Holds one process-wide TrackManager, created when this class is first initialized.
 */
package com.vallania.sdk.track.api;

public abstract class TrackSingleton {
    public static final TrackManager dispatcher = new TrackManager();
}
