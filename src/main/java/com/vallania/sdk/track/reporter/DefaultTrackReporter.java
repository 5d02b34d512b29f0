/*
 * A concrete TrackReporter that adds no members of its own.
 */
package com.vallania.sdk.track.reporter;

public final class DefaultTrackReporter extends TrackReporter {

}
