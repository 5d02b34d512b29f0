package com.vallania.sdk.track.reporter;

/**
 * The reporter of one reporter type, created on first use.
 */
public final class ReporterConfig {
    public BaseReporter reporter;
}
