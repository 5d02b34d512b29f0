/*
 * Runs submitted tasks on a shared ThreadPoolExecutor sized from the CPU count, and execute logs a
 * failed submission instead of throwing it.
 */
package com.vallania.sdk.base.common.thread;

import android.os.Handler;
import android.os.Looper;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.ExceptionSaveTask;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A manager class for executing tasks in a thread pool.
 */
public final class SingleThreadExecutor {
    /**
     * There are at least two core threads, so a 4-core device gets 4 core threads and 9 maximum
     * threads.
     */
    public static final int CORE_POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());
    public static final int MAX_POOL_SIZE = CORE_POOL_SIZE * 2 + 1;
    private static final int KEEP_ALIVE_TIME = 60;
    private static final int QUEUE_CAPACITY = 128;
    public static volatile SingleThreadExecutor instance;
    public final ThreadPoolExecutor executor;
    public SingleThreadExecutor() {
        ThreadFactory tf = new VallaniaThreadFactory();
        // When the 128-slot queue is full and every maximum thread is busy, the submitting thread
        // runs the task itself rather than dropping it.
        RejectedExecutionHandler rejected = new ThreadPoolExecutor.CallerRunsPolicy();

        this.executor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                KEEP_ALIVE_TIME,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY),
                tf,
                rejected
        );

        // Core threads also exit after 60 idle seconds, so an idle pool can shrink to no threads.
        this.executor.allowCoreThreadTimeOut(true);
        new Handler(Looper.getMainLooper());
    }

    public final void execute(ExceptionSaveTask exceptionSaveTask) {
        try {
            // submit wraps the task in a Future that is then discarded, so an exception thrown by
            // the task stays inside that Future and is not reported here.
            executor.submit(exceptionSaveTask);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ThreadPoolManager.execute failed", t);
            new FutureTask<>(() -> null).cancel(false);
        }
    }

}
