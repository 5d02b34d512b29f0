/*
 * Wraps one TrackReporter in a final field set at construction.
 */
package com.vallania.sdk.track.reporter;

public final class ReporterHolder {

    public final TrackReporter reporter;

    public ReporterHolder(TrackReporter reporter) {
        this.reporter = reporter;
    }

}
