/*
 * Forwards template load events to the owner's readiness guard. startTimer stamps the start time
 * on the guard and posts its timeout runnable on the main handler; onHtmlEmpty triggers an
 * immediate HTML_EMPTY fallback instead of waiting for the timeout.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import android.os.SystemClock;

import com.vallania.sdk.base.common.executor.ExecutorProvider;
import com.vallania.sdk.base.common.executor.HandlerExecutor;

/**
 * HTML 模板加载状态回调，转发给 owner 的超时计时器
 */
public final class HybridTemplateCallback implements HybridListener {

    /** 持有 owner 的强引用 */
    public final HybridBridgeTemplate owner;

    public HybridTemplateCallback(HybridBridgeTemplate owner) {
        this.owner = owner;
    }

    /** 记录开始时间并在主线程排程超时任务 */
    @Override
    public final void startTimer() {
        HybridReadinessGuard timer = owner.autoCloseTimer;
        if (timer != null) {
            // 1. 记录开始时间
            timer.startedAt = System.currentTimeMillis();
            // Two clocks are written: wall-clock time, and elapsedRealtime, which keeps increasing
            // even if the system clock is changed.
            timer.lastUpdatedAt = SystemClock.elapsedRealtime();
            // 2. 排程超时任务
            HandlerExecutor executor = ExecutorProvider.MAIN;
            Runnable timeoutRunnable = timer.timeoutRunnable;
            long timeoutMillis = timer.timeoutMillis;
            // Without a runnable nothing is posted and no timeout fires, but the timestamps above
            // are still recorded.
            if (timeoutRunnable == null) {
                return;
            }
            executor.handler.postDelayed(timeoutRunnable, timeoutMillis);
        }
    }

    /** 远端 HTML 为空 —— 立即 fallback */
    @Override
    public final void onHtmlEmpty() {
        HybridReadinessGuard timer = owner.autoCloseTimer;
        if (timer != null) {
            timer.fallback(HybridError.HTML_EMPTY, null);
        }
    }

}
