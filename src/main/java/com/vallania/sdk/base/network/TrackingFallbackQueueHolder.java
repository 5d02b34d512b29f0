package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.volley.RequestQueue;

/**
 * Holds the queue that {@link Networking} builds on first use.
 */
final class TrackingFallbackQueueHolder {
    static final RequestQueue queue = Networking.createTrackingQueue(true);

    private TrackingFallbackQueueHolder() {
    }
}
