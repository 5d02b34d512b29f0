/*
 * Runs a wrapped task and logs any Throwable it throws instead of letting it propagate; the
 * handler argument is not stored.
 */
package com.vallania.sdk.base.common.mraid.v2;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class UiThreadRunnable implements Runnable {
    public final Runnable task;

    public UiThreadRunnable(MraidBridgeHandler handler, Runnable task) {
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            task.run();
        } catch (Throwable e) {
            String logInfo = "Exception during runOnUiThread:" + e;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidEventDispatcher: Error, msg: " + logInfo);
            return;
        }
    }
}
