/*
 * Runs the original uncaught-exception handler for a stored thread and throwable on whichever
 * thread executes it. CrashHandler creates it when a main-thread crash is forwarded asynchronously
 * through the light thread pool.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * Runnable that forwards an uncaught exception to the original handler
 * from the crash-forward thread.
 */
public final class CrashForwardTask implements Runnable {
    public final Thread thread;
    public final Throwable throwable;
    public final CrashHandler handler;

    public CrashForwardTask(CrashHandler handler, Thread thread, Throwable throwable) {
        this.handler = handler;
        this.thread = thread;
        this.throwable = throwable;
    }

    @Override
    public void run() {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】start forwarding crash to originalHandler");
            handler.crashUtil.originalHandler.uncaughtException(thread, throwable);
        } catch (Throwable e) {
            // Any failure inside the original handler is only recorded, so the forwarding thread
            // does not itself die with a new uncaught exception.
            CrashReporter.recordFallback();
        }
    }
}
