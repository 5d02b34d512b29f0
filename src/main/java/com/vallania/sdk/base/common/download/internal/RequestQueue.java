package com.vallania.sdk.base.common.download.internal;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The download requests in flight, by origin url.
 */
public final class RequestQueue {
    public final ConcurrentHashMap<String, Object> requests = new ConcurrentHashMap<>();
}
