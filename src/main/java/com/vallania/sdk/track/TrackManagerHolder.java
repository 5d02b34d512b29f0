/*
 * Holds the single TrackManager, created when this class is first loaded.
 */
package com.vallania.sdk.track;

public abstract class TrackManagerHolder {
    public static final TrackManager instance = new TrackManager();
}
