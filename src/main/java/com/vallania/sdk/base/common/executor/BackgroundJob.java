package com.vallania.sdk.base.common.executor;

/** ThreadSwitcher (compute off the main thread, deliver on it) under the name its callers use. */
public class BackgroundJob extends ThreadSwitcher {
    public BackgroundJob(ScriptTask supplier) {
        super(supplier);
    }
}
