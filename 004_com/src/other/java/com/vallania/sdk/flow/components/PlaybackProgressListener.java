/*
 * Turns player position updates into component state and quartile reporting. Each update stores
 * watch time, completion rate and total duration on the shared component, moves the progress bar,
 * and reduces the integer percentage to a 25-step milestone. A milestone of 25, 50 or 75 that is
 * higher than the last one reported is tracked once and sent to the flow executor as the matching
 * video event. The 100 milestone is left to the COMPLETED branch of the player state listener.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.OnPlayProgressListener;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.ContextCleaner;

import org.json.JSONObject;

/**
 * 视频播放进度监听
 */
class PlaybackProgressListener implements OnPlayProgressListener {
    public final TemplatePlayComponent component;
    public final JSONObject adConfig;

    public PlaybackProgressListener(TemplatePlayComponent component, JSONObject adConfig) {
        this.component = component;
        this.adConfig = adConfig;
    }

    @Override
    public final void onPlayProgressChanged(long currentPositionMillis, long totalDurationMillis) {
        // A non-positive total would divide by zero below, so such updates are ignored and
        // component state is left untouched.
        if (totalDurationMillis <= 0) return;

        try {
            ContextCleaner.onVideoProgress(component.adFlowContext,(float) currentPositionMillis,(float) totalDurationMillis,component.muted);
            // 进度（0-100）
            int progress = (int) ((currentPositionMillis * 100) / totalDurationMillis);

            // 更新组件状态
            component.watchDuration = currentPositionMillis;
            // Completion rate is a 0–1 fraction, unlike progress, which is a truncated 0–100
            // integer.
            component.completionRate = (float) currentPositionMillis / (float) totalDurationMillis;
            component.actualDuration = totalDurationMillis;

            // 更新进度条
            if (component.progressBar != null) {
                component.progressBar.setProgress(progress);
            }

            // 计算当前处于哪个四分位点 (0, 25, 50, 75, 100)
            // 我们只需要上报 25, 50, 75。
            int currentMilestone = (progress / 25) * 25;

            // Integer division rounds down to a quartile: 26000 of 50000 ms gives progress 52 and
            // milestone 50. Only a higher milestone passes, so a jump from 20% to 80% reports 75
            // alone, and 25 and 50 are never sent.
            if (currentMilestone < 100 && currentMilestone > component.lastProgressMilestone) {
                // 上报 video_progress
                TrackManager.getInstance().track(new TrackEvent(component.adFlowContext, "video_progress")
                        .put("progress", currentMilestone)
                        .putExtra("actual_video_duration",totalDurationMillis)
                        .putExtra("watch_duration",component.watchDuration));

                // 上报 video_event (视频播放节点)
                FlowExecutor executor = component.flowExecutor;
                if(executor!=null) {
                    if (currentMilestone == 25){
                        ComponentEvent event = new ComponentEvent();
                        event.name = "video_event";
                        event.data.put("config", adConfig);
                        event.data.put("video_event", VideoEventType.firstQuartile);
                        executor.execute(event);
                    }else if (currentMilestone == 50){
                        ComponentEvent event = new ComponentEvent();
                        event.name = "video_event";
                        event.data.put("config", adConfig);
                        event.data.put("video_event", VideoEventType.midpoint);
                        executor.execute(event);
                    }else if (currentMilestone == 75){
                        ComponentEvent event = new ComponentEvent();
                        event.name = "video_event";
                        event.data.put("config", adConfig);
                        event.data.put("video_event", VideoEventType.thirdQuartile);
                        executor.execute(event);
                    }
                }
                // The milestone is recorded after it is reported, so later ticks do not repeat it.
                // When there is no executor the milestone is still marked as reported.
                component.lastProgressMilestone = currentMilestone;
            }
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [TemplatePlayComponent]  onPlayProgressChanged Failed: " + e);
        }
    }
}
