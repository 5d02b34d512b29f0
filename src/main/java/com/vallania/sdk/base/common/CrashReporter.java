package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reports the SDK's uncaught exceptions as "crash" track events: enable() puts a CrashHandler in
 * front of the app's default handler, which it keeps as originalHandler and forwards every crash
 * to. AppSettingManager enables it when the app setting has exception_event 1.
 * ExceptionEventReporter is the same class under another name.
 */
public class CrashReporter {
    public static final CrashReporter instance = new CrashReporter();
    /** how many times a crash could not be handed on (no original handler, or handling failed) */
    public static final AtomicInteger fallbackCount = new AtomicInteger();

    public volatile Thread.UncaughtExceptionHandler originalHandler;
    public volatile boolean enabled;

    public synchronized void enable() {
        if (enabled) {
            return;
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashHandler) {
            enabled = true;
            return;
        }
        originalHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        enabled = true;
        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】enabled");
    }

    public static void recordFallback() {
        fallbackCount.incrementAndGet();
        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "【CrashUtil】fallback");
    }

    public static String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The simple name of the exception class on the first line of a stack trace, e.g.
     * "NullPointerException" for "java.lang.NullPointerException: x"; "" when there is none.
     */
    public static String getErrorType(String crash) {
        if (crash == null) {
            return "";
        }
        String first = crash.trim();
        int end = first.indexOf('\n');
        if (end >= 0) {
            first = first.substring(0, end);
        }
        int colon = first.indexOf(':');
        if (colon >= 0) {
            first = first.substring(0, colon);
        }
        first = first.trim();
        if (first.indexOf(' ') >= 0) {
            return "";
        }
        return first.substring(first.lastIndexOf('.') + 1);
    }
}
