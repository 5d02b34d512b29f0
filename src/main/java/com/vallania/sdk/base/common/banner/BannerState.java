package com.vallania.sdk.base.common.banner;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Impression flags of a web ad, written by the page's bridge and read when deciding whether the ad
 * is ready. Guarded by lock.
 */
public final class BannerState {
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /** The page reported its impression. */
    public boolean impressed = false;
    /** The page reported the impression of a delayed (rewarded) ad. */
    public boolean delayedImpressed = false;
    /** The page finished loading. */
    public boolean finished = false;

    public void setFinished(boolean finished) {
        lock.writeLock().lock();
        try {
            this.finished = finished;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * True once the page both finished loading and reported its impression.
     */
    public boolean isFinishAndImp() {
        lock.readLock().lock();
        try {
            return finished && impressed;
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isFinishedAndImpressed() {
        return isFinishAndImp();
    }
}
