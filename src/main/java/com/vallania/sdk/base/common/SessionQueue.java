package com.vallania.sdk.base.common;

import java.util.ArrayList;

/**
 * A controller that keeps a queue of ad sessions, which AdRecoveryManager fills from the cached
 * responses in the database: the response ids already queued, and adding a recovered session.
 */
public interface SessionQueue {
    ArrayList getResponseIds();

    boolean containsResponseId(String responseId);

    void addRecoveredSession(AdSession session2);
}
