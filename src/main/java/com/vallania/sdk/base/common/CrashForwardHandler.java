/*
 * Acts as the process's uncaught-exception handler and wraps the handler kept in
 * crashUtil.defaultHandler. It scans the crash's stack for a class name containing "dravivan"; on
 * a match it queues a CrashReportTask on the shared BackgroundExecutor, creating that executor on
 * first use. It then forwards the crash either asynchronously through TaskExecutor or
 * synchronously. CrashUtil.handleFallback covers a missing previous handler and any error inside
 * this method.
 */
package com.vallania.sdk.base.common;

import android.os.Looper;

import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.thread.BackgroundExecutor;

/**
 * Reports crashes whose stack touches a "dravivan" class, then hands the crash to the previously
 * installed handler.
 */
public final class CrashForwardHandler implements Thread.UncaughtExceptionHandler {

    public final CrashUtil crashUtil;

    public CrashForwardHandler(CrashUtil crashUtil) {
        this.crashUtil = crashUtil;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】uncaughtException");

            if (throwable != null) {
                // Only the top-level throwable's own frames are scanned, not its causes. The break
                // after the first match queues at most one report per crash.
                for (StackTraceElement stackTraceElement: throwable.getStackTrace()) {
                    if (stackTraceElement.getClassName().contains("dravivan")) {
                        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】report SDK crash");

                        CrashReportTask reportTask = new CrashReportTask(crashUtil, throwable);
                        // lazily create the shared executor
                        if (BackgroundExecutor.instance == null) {
                            synchronized (BackgroundExecutor.class) {
                                if (BackgroundExecutor.instance == null) {
                                    BackgroundExecutor.instance = new BackgroundExecutor();
                                }
                            }
                        }
                        BackgroundExecutor.instance.execute(reportTask);
                        break;
                    }
                }
            }

            // With no previous handler there is nowhere to forward the crash, so
            // CrashUtil.handleFallback takes over.
            if (crashUtil.defaultHandler == null) {
                CrashUtil.handleFallback();
                return;
            }

            boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
            // Asynchronous forwarding happens only on the main looper and only when the setting
            // asyncCrashForward equals 1; every other case forwards on the crashing thread.
            if (isMainThread && SettingsHolder.instance.settings.asyncCrashForward == 1) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】main thread crash, forward asynchronously");

                boolean result = TaskExecutor.submit(new CrashForwardTask(this, thread, throwable), "crash-forward");
                // If the submit fails, the crash is forwarded on the current thread instead, so it
                // still reaches the previous handler.
                if (!result) {
                    VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】crash-forward submit failed, fallback to sync");

                    crashUtil.defaultHandler.uncaughtException(thread, throwable);
                }
            } else {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】forward crash synchronously");

                crashUtil.defaultHandler.uncaughtException(thread, throwable);
            }
        } catch (Throwable ignored) {
            // Catches anything thrown while reporting or forwarding, so the handler itself does
            // not throw.
            CrashUtil.handleFallback();
        }
    }
}
