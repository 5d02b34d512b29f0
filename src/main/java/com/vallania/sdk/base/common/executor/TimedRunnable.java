/*
 * Wraps a task to measure how long it waited between wrapping and start, and how long it ran. Both
 * times are added to static totals shared by every instance, along with a completed count. Run
 * time is recorded in finally, so a task that throws is still counted, and its exception still
 * propagates.
 */
package com.vallania.sdk.base.common.executor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class TimedRunnable implements Runnable {
    public final Runnable task;
    public final long createdTimeMillis;

    public TimedRunnable(Runnable task) {
        this.task = task;
        this.createdTimeMillis = System.currentTimeMillis();
    }

    @Override
    public final void run() {
        long timeMillis = System.currentTimeMillis();
        // The wait is measured from construction, so a task run inline right after wrapping adds
        // about zero.
        long waitTime = (timeMillis - createdTimeMillis);
        totalQueueTimeMillis.addAndGet(waitTime);

        try {
            task.run();
        } finally {
            timeMillis = System.currentTimeMillis() - timeMillis;
            totalRunTimeMillis.addAndGet(timeMillis);
            long count = completedCount.incrementAndGet();
            long averageQueueTime = totalQueueTimeMillis.get() / count;
            long averageRunTime = totalRunTimeMillis.get() / count;
        }
    }

    public static final AtomicLong totalQueueTimeMillis = new AtomicLong();
    public static final AtomicLong totalRunTimeMillis = new AtomicLong();
    public static final AtomicInteger completedCount = new AtomicInteger();
}
