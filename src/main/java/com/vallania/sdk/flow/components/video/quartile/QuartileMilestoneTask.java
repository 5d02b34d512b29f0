/*
 * One delayed delivery of a queued quartile, posted by QuartileCoordinator's backfill path with
 * the progress values captured when it was queued. When run it leaves the coordinator's pending
 * set, picks an output mask (full for the target quartile, otherwise by backfillMode), dispatches
 * through the coordinator's dispatcher, and raises lastReportedPercent.
 */
package com.vallania.sdk.flow.components.video.quartile;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.BaseVideoView;

// 单一维度的定时分派任务，path B 延迟路径的"开枪"实现
// 与路径 A 的差异：本任务在执行时从 coordinator.backfillMode 算 mask
public final class QuartileMilestoneTask implements Runnable {
    public final int milestone;

    /**
     * The quartile that the triggering progress value reached: a jump to 75 queues 25, 50 and 75,
     * all with target 75.
     */
    public final int targetMilestone;

    public final long watchDuration;

    public final long videoDuration;

    public final boolean muted;

    public final BaseVideoView videoView;
    public final com.vallania.sdk.flow.components.video.quartile.QuartileCoordinator coordinator;

    public QuartileMilestoneTask(com.vallania.sdk.flow.components.video.quartile.QuartileCoordinator coordinator, int milestone, int targetMilestone, long watchDuration, long videoDuration, boolean muted, BaseVideoView videoView) {
        this.coordinator = coordinator;
        this.milestone = milestone;
        this.targetMilestone = targetMilestone;
        this.watchDuration = watchDuration;
        this.videoDuration = videoDuration;
        this.muted = muted;
        this.videoView = videoView;
    }

    @Override
    public final void run() {
        // Leaving the pending set ends the duplicate check for this quartile; raising
        // lastReportedPercent below keeps it from being queued again.
        coordinator.pendingMilestones.remove(milestone);
        // mask 位：1 = metrics，2 = network，4 = omsdk
        int mask;
        // With target 75, only the task for 75 takes this branch; 25 and 50 are treated as
        // backfill.
        if (milestone == targetMilestone) {
            // 目标 milestone：三路全部派发
            mask = 7;
        } else {
            // 补发的 milestone：按 backfillMode 决定派发哪几路
            switch (coordinator.backfillMode) {
                // Mode 1 gives 5 (metrics and OMSDK), mode 2 gives 3 (metrics and network), and
                // mode 3 gives 7 (all three).
                case 1:
                    mask = 5;
                    break;
                case 2:
                    mask = 3;
                    break;
                case 3:
                    mask = 7;
                    break;
                // The coordinator never queues tasks in mode 0, so this empty mask, which dispatch
                // ignores, is only a fallback.
                default:
                    mask = 0;
                    break;
            }
        }
        VallaniaLog.log(CUSTOM, "[VideoQuartileCoordinator] [pathB] fire milestone=" + milestone
                + " target=" + targetMilestone
                + " isTarget=" + (milestone == targetMilestone)
                + " mask=" + mask
                + " watch=" + watchDuration);
        coordinator.dispatcher.dispatch(milestone, watchDuration, videoDuration, muted, videoView, mask);
        // The check keeps the value from dropping if a lower quartile's task fires after a higher
        // one.
        if (milestone > coordinator.lastReportedPercent) {
            coordinator.lastReportedPercent = milestone;
        }
    }
}
