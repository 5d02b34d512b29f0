package com.vallania.sdk.base.common.util;

import java.util.concurrent.CountDownLatch;

/** {@link DownloadLatch} with its latch under the name the 2.0.7.0 asset download uses. */
public final class CountLatch extends DownloadLatch {
    public final CountDownLatch countDownLatch = latch;

    public CountLatch(int count) {
        super(count);
    }
}
