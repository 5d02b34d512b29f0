package com.vallania.sdk.track.reporter;

/**
 * The reporter used when none is configured: events go through the track database.
 */
public final class DefaultReporter extends DatabaseReporter {
}
