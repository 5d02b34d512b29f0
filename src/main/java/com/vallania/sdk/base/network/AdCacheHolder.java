package com.vallania.sdk.base.network;

/**
 * Holds the one {@link AdCache}.
 */
public final class AdCacheHolder {
    public static final AdCache INSTANCE = new AdCache();

    private AdCacheHolder() {
    }
}
