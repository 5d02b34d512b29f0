/*
 * Turns playback percentages into 25/50/75 quartile reports, each reported at most once and in
 * ascending order. In mode 0, reportProgress dispatches the crossed quartile at once on all
 * outputs. In modes 1–3 it queues every not-yet-reported quartile up to the target as a
 * QuartileMilestoneTask on a main-looper Handler, spaced delayMs apart. Each task later leaves
 * pendingMilestones, dispatches and raises lastReportedPercent, so both paths share that field,
 * the pending set and lastScheduledTime.
 */
package com.vallania.sdk.flow.components.video.quartile;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.network.bean.HybridTemplate;

import java.util.ArrayList;
import java.util.LinkedHashSet;

// 视频 Quartile 上报的"协调者"：决定每条 milestone 在什么时机触发，怎么 dispatch 出去
//
// 三段式架构：
//   1. 计算路径（本类 reportProgress 的前段）：识别 target、算 newMilestones 是否为空
//   2. 调度路径（pathB，调用 QuartileMilestoneTask）：按 backfillMode 决定是否延迟
//   3. 执行路径（QuartileDispatcher）：dispatch 到三路输出，与决策无关
public final class QuartileCoordinator {
    // 四分位刻度
    public static final int[] QUARTILE_MARKS = new int[]{25, 50, 75};

    public final QuartileDispatcher dispatcher;
    public final int backfillMode;
    // 路径 B 专用的延迟间隔
    public final long delayMs;
    public final Handler handler;

    public int lastReportedPercent = 0;

    // 路径 B 已排队但还没 fire 的 milestone 集合，用于去重
    public final java.util.LinkedHashSet<Integer> pendingMilestones = new java.util.LinkedHashSet<>();
    // 路径 B 最后一个 milestone 的计划触发时间，用于"链接补发"：每条依次 +delayMs，避免堆积在同一时刻
    public long lastScheduledTime = 0L;

    public QuartileCoordinator(QuartileDispatcher dispatcher, int backfillMode, long delayMs) {
        this.dispatcher = dispatcher;
        // Any mode outside 1..3 becomes 0, the immediate path that never queues tasks.
        this.backfillMode = (backfillMode >= 1 && backfillMode <= 3) ? backfillMode : 0;
        // A zero or negative delay is replaced by the template default, so queued quartiles are
        // always spaced apart.
        this.delayMs = delayMs > 0 ? delayMs : HybridTemplate.DEFAULT_VIDEO_EVENT_BACKFILL_DELAY_MS;
        this.handler = new Handler(Looper.getMainLooper());
        VallaniaLog.log(CUSTOM, "[VideoQuartileCoordinator] init backfillMode=" + this.backfillMode
                + " delayMs=" + this.delayMs);
    }

    // 进度入口：根据 percent 计算 target，按 backfillMode 走 path A 或 path B
    public final void reportProgress(int percent,
                               long watchDuration,
                               long videoDuration,
                               boolean muted,
                               BaseVideoView videoView) {
        // Integer division floors to a quartile: 60 gives 50, 24 gives 0 and 100 gives 100. The
        // next line rejects 0 and 100, since only 25, 50 and 75 are reported.
        int target = (percent / 25) * 25;
        if (target <= 0 || target >= 100) return;
        // lastReportedPercent only grows, so repeated or lower progress values are ignored.
        if (target <= lastReportedPercent) return;

        if (backfillMode == 0) {
            VallaniaLog.log(CUSTOM, "[VideoQuartileCoordinator] [pathA] dispatch quartile=" + target + " watch=" + watchDuration);
            // mask 7：三路全部派发
            dispatcher.dispatch(target, watchDuration, videoDuration, muted, videoView, 7);
            // Only the target is sent here: a jump from 0 straight to 80 dispatches 75 and never
            // 25 or 50.
            lastReportedPercent = target;
            return;
        }

        // 收集 (lastReportedPercent, target] 区间内尚未排队的刻度
        ArrayList<Integer> newMilestones = new ArrayList<>(QUARTILE_MARKS.length);
        for (int m : QUARTILE_MARKS) {
            // In the delayed path lastReportedPercent rises only when a task fires, so the
            // pending-set check is what stops a quartile being queued twice in the meantime.
            if (m <= lastReportedPercent) continue;
            if (m > target) continue;
            if (pendingMilestones.contains(m)) continue;
            newMilestones.add(m);
        }
        if (newMilestones.isEmpty()) return;

        boolean freshSchedule = pendingMilestones.isEmpty();
        // 起始排期点：无等待队列时从当前时刻开始，否则接在上一条计划时间之后。使用 uptime，回避系统时间跳变
        long startTime = freshSchedule ? SystemClock.uptimeMillis() : (lastScheduledTime + delayMs);
        VallaniaLog.log(CUSTOM, "[VideoQuartileCoordinator] [pathB] enqueue target=" + target
                + " new=" + newMilestones
                + " mode=" + (freshSchedule ? "fresh" : "append")
                + " delayMs=" + delayMs
                + " lastReported=" + lastReportedPercent);
        for (int i = 0; i < newMilestones.size(); i++) {
            int milestone = newMilestones.get(i);
            long scheduledTime = startTime + i * delayMs;
            pendingMilestones.add(milestone);
            lastScheduledTime = scheduledTime;
            // A planned time already in the past is clamped to zero delay. Each task carries the
            // current target, so only the quartile equal to it gets the full mask.
            long delay = Math.max(0L, scheduledTime - SystemClock.uptimeMillis());
            handler.postDelayed(new QuartileMilestoneTask(
                    this, milestone, target, watchDuration, videoDuration, muted, videoView), delay);
        }
    }
}
