/*
 * Bundles a CountDownLatch started at count n with a volatile ready flag that starts false and is
 * visible across threads.
 */
package com.vallania.sdk.base.common.util;

import java.util.concurrent.CountDownLatch;

/** 持有一个计数为 N 的 CountDownLatch 及一个完成标记 */
public final class LatchGate {
    public final CountDownLatch latch;
    public volatile boolean ready = false;
    public LatchGate(int n) { latch = new CountDownLatch(n); }
}
