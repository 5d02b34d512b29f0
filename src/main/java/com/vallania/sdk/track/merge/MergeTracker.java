package com.vallania.sdk.track.merge;

/**
 * Holds the one {@link MergeReportManager}, created on first use.
 */
public final class MergeTracker {
    public static final MergeReportManager INSTANCE = new MergeReportManager();

    private MergeTracker() {
    }
}
