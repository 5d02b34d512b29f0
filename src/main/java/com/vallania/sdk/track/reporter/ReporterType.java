package com.vallania.sdk.track.reporter;

/**
 * The reporter configurations by type; only the default one exists.
 */
public final class ReporterType {
    public static final ReporterConfig REPORTER_TYPE_DEFAULT = new ReporterConfig();

    private ReporterType() {
    }
}
