package com.vallania.sdk.track.api;

/**
 * Holds the report service that the track handler sends events through, created on first use.
 */
public final class TrackApi {
    public static final ReportService reportService = new ReportService();

    private TrackApi() {
    }
}
