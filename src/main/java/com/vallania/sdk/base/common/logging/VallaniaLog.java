/*
 * Static logger that checks the volatile logLevel on each call, then passes the shared printer a
 * category ("ad" or "sdk"), the event name, an optional tag and the space-joined arguments. Ad
 * events print only at DEBUG. SDK events print at DEBUG, or at DEVELOP when the event is DEVELOP.
 * logDuration measures from startTime, which setStartTime replaces.
 */
package com.vallania.sdk.base.common.logging;

import android.os.SystemClock;

/**
 * The SDK's log. Lines go through {@link AndroidLogPrinter}; {@link LogLevel#NONE} silences
 * everything but the developer events, which print at {@link LogLevel#DEVELOP}.
 */
public final class VallaniaLog {

    public enum LogLevel { NONE, DEVELOP, DEBUG }

    public enum AdLogEvent { CUSTOM, CUSTOM_WITH_THROWABLE, REQUESTED, RESPONSE_RECEIVED }

    public enum SdkLogEvent { CUSTOM, DEVELOP, INIT_STARTED, INIT_FINISHED, INIT_FAILED }

    /**
     * Defaults to DEBUG, so every event prints until setLogLevel lowers it.
     */
    private static volatile LogLevel logLevel = LogLevel.DEBUG;
    private static volatile long startTime = SystemClock.elapsedRealtime();
    private static final LogPrinter PRINTER = new AndroidLogPrinter();

    private VallaniaLog() {
    }

    public static void setLogLevel(LogLevel level) {
        // A null level is ignored and the previous level stays.
        if (level != null) {
            logLevel = level;
        }
    }

    public static void setStartTime(long elapsedRealtime) {
        startTime = elapsedRealtime;
    }

    public static void log(AdLogEvent event, Object... args) {
        if (logLevel == LogLevel.DEBUG) {
            PRINTER.print("ad", event.name(), null, join(args));
        }
    }

    /** an ad event with a leading tag */
    public static void log(String tag, AdLogEvent event, Object... args) {
        if (logLevel == LogLevel.DEBUG) {
            PRINTER.print("ad", event.name(), tag, join(args));
        }
    }

    public static void log(SdkLogEvent event, Object... args) {
        if (logLevel == LogLevel.DEBUG || (logLevel == LogLevel.DEVELOP && event == SdkLogEvent.DEVELOP)) {
            PRINTER.print("sdk", event.name(), null, join(args));
        }
    }

    /** Logs the time since the start mark at the numbered step of a flow. */
    public static void logDuration(int step) {
        // With startTime 1000 and now 1250, step 2 logs "step 2 at 250ms". It goes through the ad
        // path, so it prints only at DEBUG.
        log(AdLogEvent.CUSTOM, "step " + step + " at " + (SystemClock.elapsedRealtime() - startTime) + "ms");
    }

    private static String join(Object[] args) {
        StringBuilder builder = new StringBuilder();
        for (Object arg : args) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // A Throwable becomes its full stack trace. Any other value, including null, goes
            // through String.valueOf, so null prints as "null".
            builder.append(arg instanceof Throwable ? android.util.Log.getStackTraceString((Throwable) arg) : String.valueOf(arg));
        }
        return builder.toString();
    }
}
