package com.vallania.sdk.track.reporter;

/**
 * Holds the reporter that the track handler reports through.
 */
public final class ReportDispatcher {
    public final BaseReporter reporter;

    public ReportDispatcher(BaseReporter reporter) {
        this.reporter = reporter;
    }
}
