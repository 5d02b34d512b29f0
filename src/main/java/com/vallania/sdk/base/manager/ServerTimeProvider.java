package com.vallania.sdk.base.manager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The SDK's notion of the server's time, used to stamp tracked events: the device clock moved by
 * offset (0 until something sets it). lock guards readers that pair a reading with other state.
 */
public final class ServerTimeProvider {
    public static final ServerTimeProvider instance = new ServerTimeProvider();
    public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** server time minus device time, in milliseconds */
    public volatile long offset;

    public long now() {
        return System.currentTimeMillis() + offset;
    }

    public long getServerTime() {
        return now();
    }

    public long getCurrentServerTime() {
        return now();
    }

    public long currentTime() {
        return now();
    }
}
