/*
 * Wraps a result callback so that each result first logs the milliseconds passed since the click
 * started and then reaches the wrapped callback, unless that callback is null.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.logging.VallaniaLog;

class ClickDurationLogCallback implements ApiResultCallback {
    public final long startTime;
    public final ApiResultCallback callback;

    public ClickDurationLogCallback(long startTime, ApiResultCallback callback) {
        this.startTime = startTime;
        this.callback = callback;
    }

    @Override
    public final void onResult(Object o) {
        // Logging happens on every call, so a result delivered twice is logged twice.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handle click finished, cost = " + (System.currentTimeMillis() - this.startTime));
        ApiResultCallback callback = this.callback;
        if (callback != null) {
            callback.onResult(o);
        }
    }
}
