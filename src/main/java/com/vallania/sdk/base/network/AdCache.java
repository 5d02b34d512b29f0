package com.vallania.sdk.base.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ads kept per placement id; {@link AdLoader} checks it before a first load.
 */
public final class AdCache {
    public final Map<String, Object> entries = new ConcurrentHashMap<>();
}
