/*
 * Runnable that performs one stuck-video check on its monitor per run, catching and logging any
 * Throwable so a failing check does not propagate to whatever runs the task.
 */
package com.vallania.sdk.flow.components.helper;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 视频卡顿监控
 */
public final class VideoStuckMonitorTask implements Runnable {

    /**
     * Each run calls checkStuck on this same monitor instance.
     */
    public final VideoStuckMonitor monitor;

    public VideoStuckMonitorTask(VideoStuckMonitor monitor) {
        this.monitor = monitor;
    }

    // =========================================================
    // Runnable
    // =========================================================

    @Override
    public void run() {
        try {
            monitor.checkStuck();
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("VideoStuckMonitor onTick exception: ", e));
        }
    }
}
