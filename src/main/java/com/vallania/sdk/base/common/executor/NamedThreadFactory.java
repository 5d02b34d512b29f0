/*
 * Names threads prefix:pool-N-thread-M. N is a process-wide counter that advances once per
 * factory, and M counts threads within that factory, so the second thread of the third factory
 * ends in pool-3-thread-2. All threads are daemons, so they do not keep the process alive.
 */
package com.vallania.sdk.base.common.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public static final AtomicInteger poolNumber = new AtomicInteger(1);
    public final String namePrefix;
    public final AtomicInteger threadNumber = new AtomicInteger(1);

    public NamedThreadFactory(String prefix) {
        namePrefix = prefix + ":pool-" +
                poolNumber.getAndIncrement() +
                "-thread-";
    }

    @Override
    public final Thread newThread(Runnable r) {
        String name = namePrefix + threadNumber.getAndIncrement();
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
        return thread;
    }

}
