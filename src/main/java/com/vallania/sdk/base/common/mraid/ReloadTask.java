package com.vallania.sdk.base.common.mraid;

/**
 * Wraps owner.reload() so it can be posted and run later.
 */
public final class ReloadTask implements Runnable {
    public final MraidComponent owner;

    public ReloadTask(MraidComponent owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.reload();
    }
}
