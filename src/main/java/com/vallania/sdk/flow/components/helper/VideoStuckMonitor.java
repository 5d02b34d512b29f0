/*
 * Detects stalled video on the main thread. start arms a delayed check, each new progress value
 * from notifyProgress pushes the check back, and checkStuck fires the watchdog once when no new
 * progress arrived within the timeout. stop cancels the pending check and drops the callback. A
 * firing calls stop, so monitoring needs a fresh start afterwards.
 */
package com.vallania.sdk.flow.components.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.video.VideoStuckWatchdog;

/**
 * 视频播放卡顿检测：在主线程上判断播放进度是否超时未更新。
 */
public final class VideoStuckMonitor {

    public final Handler handler = new Handler(Looper.getMainLooper());

    public VideoStuckWatchdog callback;
    public boolean monitoring;
    public boolean paused;
    /**
     * Set when the watchdog fires and reset only by start.
     */
    public boolean stuckFired;

    public long timeoutMs;
    public long lastProgress = -1L;
    public long lastProgressTime;

    // 到期时回调 checkStuck()
    public final VideoStuckMonitorTask stuckCheckTask = new VideoStuckMonitorTask(this);

    /**
     * 开始监控
     * @param timeoutSec 超时时间（秒），例如 60
     * @param cb         超时回调
     */
    public void start(int timeoutSec, VideoStuckWatchdog cb) {
        try {
            if (timeoutSec <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoStuckMonitor start ignored, timeoutSec="+ timeoutSec);
                return;
            }
            // stop first cancels any check still pending from an earlier run.
            stop();
            // Multiplying by 1000L keeps the product a long; for example, 60 s becomes 60000 ms.
            // Every scheduled delay is floored at 50 ms.
            timeoutMs = timeoutSec * 1000L;
            callback = cb;
            lastProgress = -1L;
            lastProgressTime = SystemClock.elapsedRealtime();
            monitoring = true;
            paused = false;
            stuckFired = false;
            handler.postDelayed(stuckCheckTask, Math.max(50L, timeoutMs));
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoStuckMonitor start, timeout="+ timeoutSec+ "s");
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("VideoStuckMonitor start exception: ", t));
        }
    }

    /** 停止监控并清理资源。 */
    public void stop() {
        try {
            handler.removeCallbacks(stuckCheckTask);
            monitoring = false;
            paused = false;
            callback = null;
            lastProgress = -1L;
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("VideoStuckMonitor stop exception: ", t));
        }
    }

    public void notifyProgress(long progressMs) {
        try {
            if (!monitoring || paused) return;
            // A repeated value does not count as progress, so a player reporting the same position
            // lets the timer run toward a stall.
            if (stuckFired || progressMs < 0 || progressMs == lastProgress) return;
            lastProgress = progressMs;
            lastProgressTime = SystemClock.elapsedRealtime();
            handler.removeCallbacks(stuckCheckTask);
            handler.postDelayed(stuckCheckTask, Math.max(50L, timeoutMs));
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("VideoStuckMonitor notifyProgress exception: ", t));
        }
    }

    public void checkStuck() {
        if (!monitoring || paused || stuckFired) return;
        // Elapsed time is measured from the last new progress value, or from start if none has
        // arrived.
        long elapsed = SystemClock.elapsedRealtime() - lastProgressTime;
        if (elapsed >= timeoutMs) {
            stuckFired = true;
            // The callback and progress are copied before stop clears them.
            VideoStuckWatchdog cb = callback;
            long progress = lastProgress;
            int timeoutSec = (int)(timeoutMs / 1000L);
            stop();
            if (cb != null) {
                try {
                    cb.onStuck(timeoutSec, progress);
                } catch (Throwable t) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("VideoStuckMonitor onStuck callback exception: ", t));
                }
            }
            return;
        }
        // A check that runs early is rescheduled for the remainder. For example, with a 60000 ms
        // timeout and 59970 ms elapsed, the next check waits max(50, 30) = 50 ms.
        long remaining = timeoutMs - elapsed;
        handler.postDelayed(stuckCheckTask, Math.max(50L, remaining));
    }
}
