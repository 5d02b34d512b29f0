/*
 * Static wrappers over the android.util.Log debug and error calls. Each message goes through
 * String.valueOf, so null prints as "null", and the one-argument forms use the fixed tag
 * "DeveloperLog".
 */
package com.vallania.sdk.base.common.logging.log;

import android.util.Log;

/** Developer-facing log lines, straight to logcat. */
public final class DeveloperLog {

    private DeveloperLog() {
    }

    public static void LogD(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void LogD(String msg) {
        Log.d("DeveloperLog", String.valueOf(msg));
    }

    public static void LogE(String msg) {
        Log.e("DeveloperLog", String.valueOf(msg));
    }

    public static void LogE(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
