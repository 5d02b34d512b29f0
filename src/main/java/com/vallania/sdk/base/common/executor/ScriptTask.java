package com.vallania.sdk.base.common.executor;

/** Produces the value that ThreadSwitcher computes off the main thread. */
public interface ScriptTask {
    Object get();
}
