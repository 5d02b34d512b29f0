/*
 * Handles uncaught exceptions in two steps. First, a crash whose stack trace names an SDK class
 * gets an ExceptionSaveTask queued on a lazily created single-thread executor. Then the crash is
 * passed on to the CrashReporter's original handler. On the main looper, when the setting
 * mainThreadCrashBgReport is 1, that forward goes through a CrashForwardTask on the light pool;
 * otherwise it runs inline on the crashing thread. Failures along the way end in
 * CrashReporter.recordFallback instead of propagating.
 */
package com.vallania.sdk.base.common;

import android.os.Looper;

import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.thread.SingleThreadExecutor;

/**
 * Uncaught-exception handler that reports SDK crashes and forwards
 * every crash to the original handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final CrashReporter crashUtil;

    public CrashHandler(CrashReporter crashUtil) {
        this.crashUtil = crashUtil;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】uncaughtException");
            if (throwable != null) {
                // Only the first frame whose class name contains "dravivan" triggers a report. The
                // break limits each crash to one report. Forwarding below happens whether or not
                // the crash came from the SDK.
                for (StackTraceElement element : throwable.getStackTrace()) {
                    if (element.getClassName().contains("dravivan")) {
                        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】report SDK crash");
                        ExceptionSaveTask reportTask = new ExceptionSaveTask(crashUtil, throwable);
                        // Double-checked creation under the class lock means that two threads
                        // crashing together build only one executor. The report then runs there
                        // rather than on the crashing thread.
                        if (SingleThreadExecutor.instance == null) {
                            synchronized (SingleThreadExecutor.class) {
                                if (SingleThreadExecutor.instance == null) {
                                    SingleThreadExecutor.instance = new SingleThreadExecutor();
                                }
                            }
                        }
                        SingleThreadExecutor.instance.execute(reportTask);
                        break;
                    }
                }
            }

            // With no original handler there is nothing to forward to, so the crash is only
            // recorded and the method returns.
            if (crashUtil.originalHandler == null) {
                CrashReporter.recordFallback();
                return;
            }
            if (Looper.myLooper() == Looper.getMainLooper()
                    && SettingsHolder.instance.response.mainThreadCrashBgReport == 1) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】main thread crash, forward asynchronously");
                // executeLight tells whether the task was accepted. A true result ends the handler
                // here and leaves the forward to the crash-forward thread.
                if (ThreadPoolManager.executeLight(new CrashForwardTask(this, thread, throwable), "crash-forward")) {
                    return;
                }
                // Submission failed - fall back to synchronous forward.
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】crash-forward submit failed, fallback to sync");
                crashUtil.originalHandler.uncaughtException(thread, throwable);
            } else {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】forward crash synchronously");
                crashUtil.originalHandler.uncaughtException(thread, throwable);
            }
        } catch (Throwable e) {
            // Catches failures from logging, reporting or the original handler itself, so this
            // method does not throw back into the crashing thread.
            CrashReporter.recordFallback();
        }
    }
}
