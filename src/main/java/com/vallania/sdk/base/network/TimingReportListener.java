package com.vallania.sdk.base.network;

/**
 * Receives the timing report of one finished call.
 */
public interface TimingReportListener {
    void onReport(String report);
}
