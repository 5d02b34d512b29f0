package com.vallania.sdk.base.manager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** The lock that goes with server-time readings (ServerTimeProvider.lock), under the names its callers use. */
public abstract class SharedLocks {
    public static final ReentrantReadWriteLock lock = ServerTimeProvider.lock;
    public static final ReentrantReadWriteLock LOCK = lock;
}
