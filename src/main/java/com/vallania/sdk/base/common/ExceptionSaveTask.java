/*
 * Turns a caught throwable into a tracked "crash" event. run() renders the stack trace and logs
 * it, then derives an error type through CrashReporter and sends both to TrackManager flagged as a
 * try-catch report.
 */
package com.vallania.sdk.base.common;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.SdkLogEvent;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class ExceptionSaveTask implements Runnable {

    public final Throwable throwable;

    /**
     * The crashReporter argument is not stored; only the throwable is kept for run().
     */
    public ExceptionSaveTask(final CrashReporter crashReporter, Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public final void run() {
        try {
            String fullStackTrace = CrashReporter.getStackTraceString(throwable);
            StringBuilder crashBuilder = new StringBuilder();
            crashBuilder.append(fullStackTrace);
            String crash = crashBuilder.toString();
            VallaniaLog.log(SdkLogEvent.CUSTOM, "saveException:" + crash);
            if (!TextUtils.isEmpty(crash)) {
                String errorType = CrashReporter.getErrorType(crash);
                if (TextUtils.isEmpty(errorType)) {
                    // A trace with no recognizable type is still reported, under this fallback
                    // label.
                    errorType = "UnknownError";
                }
                VallaniaLog.log(SdkLogEvent.CUSTOM, "saveException:" + "errorType = " + errorType);
                // Every U+0001 control character in the trace is replaced by a space before the
                // trace is sent as event data.
                crash = crash.replaceAll(Character.toString((char) 1), " ");

                TrackManager.getInstance().track(new TrackEventData(null, "crash")
                        .putData("crash_type", errorType)
                        .putData("crash_info", crash)
                        .putData("is_try_catch", true)
                );
            }
        } catch (Throwable t) {
            // Any failure while building or sending the event is only logged, not rethrown to
            // whoever runs the task.
            VallaniaLog.log(SdkLogEvent.CUSTOM, t);
        }
    }
}
