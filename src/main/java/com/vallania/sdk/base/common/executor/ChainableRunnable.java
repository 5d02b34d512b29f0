package com.vallania.sdk.base.common.executor;

/**
 * A task that is told when a pool rejects it, so the work it carries can report the failure
 * instead of being dropped silently.
 */
public interface ChainableRunnable extends Runnable {
    void onRejected();
}
