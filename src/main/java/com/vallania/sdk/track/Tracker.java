package com.vallania.sdk.track;

/** The {@link TrackManager} under the name some callers use. */
public final class Tracker {
    private Tracker() {
    }

    public static TrackManager getInstance() {
        return TrackManager.getInstance();
    }
}
