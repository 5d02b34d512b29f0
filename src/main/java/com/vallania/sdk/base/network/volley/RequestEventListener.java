package com.vallania.sdk.base.network.volley;

/**
 * Hears the queue's request events (0 queued, 5 finished).
 */
public interface RequestEventListener {
    void onRequestEvent(Request<?> request, int event);
}
