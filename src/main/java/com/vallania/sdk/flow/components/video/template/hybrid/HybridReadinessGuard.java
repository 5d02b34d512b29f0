/*
 * Watches whether a hybrid template becomes ready within a timeout and, if not, reports a fallback
 * to a listener at most once. fallback sets fellBack before anything else, so repeated calls
 * return immediately, then removes timeoutRunnable from the main handler and notifies the
 * listener.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 混合模板就绪守卫。
 * <p>超时时若尚未就绪, 则通过 {@link ReadinessListener} 回退; 回退只触发一次。</p>
 */
public final class HybridReadinessGuard {

    public final ReadinessListener listener;
    public final long timeoutMillis;

    public boolean ready;
    public boolean fellBack;
    public long startedAt;
    public long lastUpdatedAt;

    public HybridReadinessGuard(ReadinessListener listener, long timeoutMillis) {
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
        this.ready = false;
        this.fellBack = false;
        this.startedAt = 0L;
        this.lastUpdatedAt = 0L;
    }

    
    /**
     * One shared instance, so removeCallbacks matches the runnable that was posted; timeoutTask
     * and getTimeoutRunnable expose the same object.
     */
    public final Runnable timeoutRunnable = this::onTimeout;
    public final Runnable timeoutTask = timeoutRunnable;

    public final Runnable getTimeoutRunnable() { return timeoutRunnable; }

    public final void fallback(HybridError reason, String detail) {
        if (fellBack) return;
        fellBack = true;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridReadinessGuard] fallback, reason=" + reason + (detail != null ? ", detail=" + detail : ""));
        ExecutorHub.main.handler.removeCallbacks(timeoutRunnable);
        listener.fallback(reason, detail);
    }

    public final void onTimeout() {
        // A timeout after ready is set does nothing.
        if (ready) return;
        fallback(HybridError.LOAD_TIMEOUT, null);
    }

}
