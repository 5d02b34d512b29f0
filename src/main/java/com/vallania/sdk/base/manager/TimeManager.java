package com.vallania.sdk.base.manager;

/** Holds the one ServerTimeProvider; every field is the same instance, under the names its callers use. */
public abstract class TimeManager {
    public static final ServerTimeProvider INSTANCE = ServerTimeProvider.instance;
    public static final ServerTimeProvider instance = INSTANCE;
    public static final ServerTimeProvider serverTimeProvider = INSTANCE;
}
