/*
 * Registers and removes a back-press callback through the platform back-invoked dispatcher,
 * handing the caller an opaque handle to keep and pass back to unregister. Both paths do nothing
 * below API level 33 and log failures instead of throwing, so callers on any version can use them
 * without their own checks.
 */
package com.vallania.sdk.base.common.util;

import android.app.Activity;
import android.os.Build;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public abstract class BackCallbackRegistry {

    /**
     * Returns null on older versions, for a null callback, or when registration throws; a non-null
     * result is the handle for unregisterBackCompat.
     */
    public static Object registerBackCompat(Activity activity, Runnable callback) {
        if (Build.VERSION.SDK_INT < 33) {
            return null;
        }

        if (callback == null) {
            return null;
        }

        try {
            return PredictiveBackApi.registerBackCallback(activity, callback);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [PredictiveBackCompat] register Failed: ", e));
        }

        return null;
    }

    /**
     * A null handle, as returned when registration was skipped or failed, is ignored.
     */
    public static void unregisterBackCompat(Activity activity, Object callbackHandle) {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }

        if (callbackHandle == null) {
            return;
        }

        try {
            PredictiveBackApi.unregisterBackCallback(activity, callbackHandle);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [PredictiveBackCompat] unregister Failed: ", e));
        }
    }

    public static Object register(Activity activity, Runnable callback) {
        return registerBackCompat(activity, callback);
    }

    public static void unregister(Activity activity, Object callbackHandle) {
        unregisterBackCompat(activity, callbackHandle);
    }
}
