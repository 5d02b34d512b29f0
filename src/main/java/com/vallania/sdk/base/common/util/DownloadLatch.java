package com.vallania.sdk.base.common.util;

/** {@link CountDownGate} with the cancelled flag the 2.0.4.2 asset callback reads. */
public class DownloadLatch extends CountDownGate {
    public volatile boolean cancelled = false;

    public DownloadLatch(int count) {
        super(count);
    }
}
