/*
 * Wraps a Runnable to time it: the constructor records the enqueue time, and run adds the wait
 * before starting and the task's own duration to static totals shared by every instance, then
 * increments a shared count.
 */
package com.vallania.sdk.base.common.executor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class TimedRunnable implements ChainableRunnable{

    public final Runnable task;
    public final long enqueuedAt;

    /**
     * Process-wide sums in milliseconds; dividing by taskCount gives per-task averages, e.g. waits
     * of 100, 200 and 300 ms give 600 / 3 = 200.
     */
    public static final AtomicLong totalQueueTime = new AtomicLong();
    public static final AtomicLong totalRunTime = new AtomicLong();
    public static final AtomicInteger taskCount = new AtomicInteger();

    public TimedRunnable(Runnable r) {
        this.task = r;
        this.enqueuedAt = System.currentTimeMillis();
    }

    @Override
    public final void run() {
        long start = System.currentTimeMillis();
        long queueTime = start - enqueuedAt;
        totalQueueTime.addAndGet(queueTime);

        try {
            task.run();
        } finally {
            long endTime = System.currentTimeMillis();
            long runTime = endTime - start;
            totalRunTime.addAndGet(runTime);
            int count = taskCount.incrementAndGet();
            long avgQueue = totalQueueTime.get() / count;
            long avgRun = totalRunTime.get() / count;
        }
    }

    @Override
    public final void unwrap() {
        if (task != null && task instanceof ChainableRunnable) {
			((ChainableRunnable) task).unwrap();
		}
    }
}
