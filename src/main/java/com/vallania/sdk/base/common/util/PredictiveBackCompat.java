/*
 * Wraps BackInvokedApi so callers can register a back handler on any Android version. Below
 * Android 13 (TIRAMISU), or when no handler is given, it does nothing and returns null. Errors are
 * logged instead of thrown.
 */
package com.vallania.sdk.base.common.util;

import android.app.Activity;
import android.os.Build;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public abstract class PredictiveBackCompat {

    /**
     * Keep the returned token and pass it to unregisterBackCallback; null means nothing was
     * registered.
     */
    public static Object registerBackCallback(Activity activity, Runnable onBack) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || onBack == null) {
            return null;
        }

        try {
            return BackInvokedApi.registerBackCallback(activity, onBack);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [PredictiveBackCompat] register Failed: ", t));
        }
        return null;
    }

    public static void unregisterBackCallback(Activity activity, Object cb) {
        // A null token is skipped, so unregistering after a failed register does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || cb == null) {
            return;
        }
        try {
            BackInvokedApi.unregisterBackCallback(activity, cb);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [PredictiveBackCompat] unregister Failed: ", t));
        }
    }
}
