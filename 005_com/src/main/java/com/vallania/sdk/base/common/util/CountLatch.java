package com.vallania.sdk.base.common.util;

import java.util.concurrent.CountDownLatch;

/** {@link CountDownGate} with its latch under the name the asset download uses. */
public final class CountLatch extends CountDownGate {
    public final CountDownLatch countDownLatch = latch;

    public CountLatch(int count) {
        super(count);
    }
}
