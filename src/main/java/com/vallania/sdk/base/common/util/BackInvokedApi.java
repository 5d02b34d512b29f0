/*
 * Registers and unregisters a Runnable as an Android 13+ back callback at default priority. The
 * callback is returned as an Object token, so callers such as PredictiveBackCompat never name the
 * platform type.
 */
package com.vallania.sdk.base.common.util;

import android.app.Activity;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackInvokedApi {
    public static Object registerBackCallback(Activity activity, Runnable action) {
        final OnBackInvokedCallback cb = action::run;

        activity.getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);

        return cb;
    }

    public static void unregisterBackCallback(Activity activity, Object cb) {
        // Tokens of any other type, null included, are ignored.
        if (!(cb instanceof OnBackInvokedCallback)) return;
        activity.getOnBackInvokedDispatcher()
                .unregisterOnBackInvokedCallback((OnBackInvokedCallback) cb);
    }
}
