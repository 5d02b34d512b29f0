package com.vallania.sdk.base.common.mraid;

import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * Wraps a task so that an Exception thrown by it is logged instead of leaving run(); an Error
 * still propagates.
 */
public final class SafeUiRunnable implements Runnable {
    public final Runnable task;
    public final MraidComponent owner;

    public SafeUiRunnable(MraidComponent owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override public final void run() {
        try {
            this.task.run();
        } catch (Exception e) {
            MraidComponent mraidComponent = this.owner;
            String message = "Exception during runOnUiThread:" + e;
            // Logs only when the owner's logLevel ordinal is 1 or more, so ordinal 0 silences
            // these failures.
            if (1 <= mraidComponent.logLevel.ordinal()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "CTAdVieweventLevel: Error, msg: " + message);
            }
        }
    }
}
