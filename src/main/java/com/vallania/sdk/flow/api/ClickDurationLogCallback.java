/*
 * Wraps an ApiResultCallback so each click result first logs the milliseconds elapsed since
 * startTime, then goes unchanged to the wrapped callback; a null wrapped callback only gets the
 * log line.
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
    public final void onResult(Object obj) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handle click finished, cost = " + (System.currentTimeMillis() - startTime));
        ApiResultCallback apiResultCallback = callback;
        if (apiResultCallback != null) {
            apiResultCallback.onResult(obj);
        }
    }
}
