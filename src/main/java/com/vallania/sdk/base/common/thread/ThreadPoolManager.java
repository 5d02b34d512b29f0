/*
 * Builds one shared thread pool for background work, using VallaniaThreadFactory so worker threads
 * get numbered names.
 */
package com.vallania.sdk.base.common.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolManager {

    /**
     * At least 2 threads even on a single-core device; with 4 processors this gives a core size of
     * 4 and a maximum of 9.
     */
    public static final int corePoolSize = Math.max(2, Runtime.getRuntime().availableProcessors());
    public static final int maxPoolSize = corePoolSize * 2 + 1;
    public static volatile ThreadPoolManager instance;
    public final ThreadPoolExecutor executor;

    public ThreadPoolManager() {
        VallaniaThreadFactory factory = new VallaniaThreadFactory();
        ThreadPoolExecutor.CallerRunsPolicy handler = new ThreadPoolExecutor.CallerRunsPolicy();
        // Extra threads beyond the core size start only once the 128-slot queue is full. When all
        // 9 threads are busy and the queue is full, CallerRunsPolicy runs the task on the thread
        // that submitted it.
        executor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue(128),
                factory,
                handler
        );
        // Core threads also end after 60 idle seconds, so an idle pool can shrink to zero threads.
        executor.allowCoreThreadTimeOut(true);
        Handler mainHandler = new Handler(Looper.getMainLooper());
    }

}
