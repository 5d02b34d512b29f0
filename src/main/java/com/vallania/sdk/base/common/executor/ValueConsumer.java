package com.vallania.sdk.base.common.executor;

/** Receives ThreadSwitcher's value on the main thread. */
public interface ValueConsumer {
    void accept(Object value);
}
