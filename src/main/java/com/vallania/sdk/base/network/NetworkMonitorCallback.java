package com.vallania.sdk.base.network;

/**
 * Hears the network state seen by monitored calls: 1 when a call completes, 0 or below on a
 * network error.
 */
public interface NetworkMonitorCallback {
    void call(int state);
}
