/*
 * Wraps a CountDownLatch that releaseAll opens at once by counting down whatever remains, after
 * setting the volatile released flag.
 */
package com.vallania.sdk.base.common.util;

import java.util.concurrent.CountDownLatch;

public class CountDownGate {
    public final CountDownLatch latch;
    public volatile boolean released = false;

    public CountDownGate(int count) {
        this.latch = new CountDownLatch(count);
    }

    public void releaseAll() {
        released = true;
        while (latch.getCount() > 0) {
            latch.countDown();
        }
    }
}
