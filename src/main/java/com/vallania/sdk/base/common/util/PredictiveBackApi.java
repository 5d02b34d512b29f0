/*
 * Direct calls into the back-invoked dispatcher, which exists only from API level 33, so callers
 * must check the version first.
 */
package com.vallania.sdk.base.common.util;

import android.app.Activity;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class PredictiveBackApi {

    public static Object registerBackCallback(Activity activity, Runnable callback) {
        // This adapter is the handle returned and must be passed back unchanged, since
        // unregistration matches this same instance.
        OnBackInvokedCallback adapter = callback::run;
        activity.getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, adapter);
        return adapter;
    }

    public static void unregisterBackCallback(Activity activity, Object callbackHandle) {
        if (!(callbackHandle instanceof OnBackInvokedCallback)) return;
        activity.getOnBackInvokedDispatcher()
                .unregisterOnBackInvokedCallback((OnBackInvokedCallback) callbackHandle);
    }
}
