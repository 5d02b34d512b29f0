/*
 * Uncaught-exception handler that saves crashes through CrashCollector and then passes control on
 * to the handler it replaced. The collector supplies both the save routine and the previous
 * handler (defaultHandler), so the collector must be set up before this handler is installed.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * Records crashes whose stack touches a class containing "dravivan", then defers to the previous
 * handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final CrashCollector crashCollector;

    public CrashHandler(CrashCollector collector) {
        crashCollector = collector;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "uncaughtException");
            CrashCollector collector = crashCollector;
            if (ex != null) {
                StackTraceElement[] stackElements = ex.getStackTrace();
                // The loop stops at the first matching frame, so an exception is saved at most
                // once, however many of its frames match.
                for (StackTraceElement stackElement : stackElements) {
                    String className = stackElement.getClassName();
                    if (className.contains("dravivan")) {
                        collector.saveException(ex);
                        break;
                    }
                }
            }
            // Chaining to the earlier handler keeps the platform's or app's own crash handling,
            // such as the crash dialog or another reporter.
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = collector.defaultHandler;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(thread, ex);
            } else {
                // No previous handler: end the process
                try {
                    // With no earlier handler, the process is ended here, so the crashed thread
                    // does not leave the app running without it.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                } catch (Exception killException) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [CrashUtil]  killProcessAndExit Failed: " + killException);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, e);
        }
    }
}
