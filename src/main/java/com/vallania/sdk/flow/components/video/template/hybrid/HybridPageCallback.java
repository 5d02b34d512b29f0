/*
 * Reacts to hybrid end card page events by driving its EndcardHybridLayer's fallback timer. A page
 * start stamps the start times and schedules the timer's timeout task. An empty page triggers an
 * immediate fallback with HTML_EMPTY. Both do nothing when the layer has no timer.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import android.os.SystemClock;

import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.executor.MainThreadExecutor;

public final class HybridPageCallback implements HybridListener {

    public final EndcardHybridLayer host;

    public HybridPageCallback(EndcardHybridLayer host) {
        this.host = host;
    }

    // Lifecycle

    @Override
    public void onPageStart() {
        if (host.fallbackTimer != null) {
            host.fallbackTimer.startedAt = System.currentTimeMillis();
            // Elapsed realtime is stored next to wall-clock time because it is not affected by
            // changes to the system clock.
            host.fallbackTimer.lastUpdatedAt = SystemClock.elapsedRealtime();
            MainThreadExecutor executor = ExecutorHub.mainThread;
            Runnable timeoutTask = host.fallbackTimer.timeoutTask;
            long timeoutMillis = host.fallbackTimer.timeoutMillis;
            // The start times are still recorded when there is no timeout task; only the
            // scheduling is skipped.
            if (timeoutTask == null) {
                return;
            }
            executor.handler.postDelayed(timeoutTask, timeoutMillis);
        }
    }

    // Error

    @Override
    public void onPageEmpty() {
        if (host.fallbackTimer != null) {
            host.fallbackTimer.fallback(HybridError.HTML_EMPTY, null);
        }
    }
}
