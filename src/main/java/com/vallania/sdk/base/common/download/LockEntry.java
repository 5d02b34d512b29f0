/*
 * Per-url lock plus a count of unzip calls holding or awaiting it.
 */
package com.vallania.sdk.base.common.download;

import java.util.concurrent.locks.ReentrantLock;

public final class LockEntry {
    public final ReentrantLock lock = new ReentrantLock();
    public int refCount;
}
