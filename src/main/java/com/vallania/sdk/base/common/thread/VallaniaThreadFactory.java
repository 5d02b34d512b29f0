/*
 * Creates pool threads with sequentially numbered names, starting at 1.
 */
package com.vallania.sdk.base.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class VallaniaThreadFactory implements ThreadFactory {
    public final AtomicInteger threadNumber = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable runnable) {
        // getAndIncrement is atomic, so threads created at the same time still get distinct
        // numbers.
        return new Thread(runnable, "VallaNiaSDK-Worker-" + threadNumber.getAndIncrement());
    }
}
