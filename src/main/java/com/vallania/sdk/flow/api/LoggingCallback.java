/*
 * Logs each tracking result with the method name that produced it, then forwards it to a callback
 * held through a weak reference, so the forward is skipped once that callback has been garbage
 * collected.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.lang.ref.WeakReference;

/**
 * 打印回调结果
 */
class LoggingCallback implements ApiResultCallback {
    public final String methodName;
    public final WeakReference callbackRef;

    public LoggingCallback(String methodName, WeakReference callbackRef) {
        this.methodName = methodName;
        this.callbackRef = callbackRef;
    }

    @Override
    public final void onResult(Object result) {
        VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
        VallaniaLog.log(adLogEvent, "TrackingApiProvider execute: " + methodName + "   result = " + result);

        ApiResultCallback callback = (ApiResultCallback) callbackRef.get();
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
