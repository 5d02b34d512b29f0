/*
 * Maps player state changes onto the shared play component: timing fields, the paused flag, the
 * two countdown runnables, tracking events and flow executor events. STARTED covers both a fresh
 * start and a resume, which the paused flag tells apart. A fresh start refreshes the video length
 * and tracks video_start; a resume tracks video_resume and clears the flag; both restart the
 * countdowns and send a start video event. PAUSED records the pause time and sets the flag that
 * makes the runnables stop rescheduling. COMPLETED grants a reward for reward ads, reports 100%
 * progress and closes the flow. RELEASE tracks how long playback ran.
 */
package com.vallania.sdk.flow.components;

import android.os.SystemClock;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.PlayState;
import com.vallania.sdk.base.common.video.view.OnPlayStateChangedListener;
import com.vallania.sdk.base.common.video.view.VideoPlayerView;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.ContextCleaner;

import org.json.JSONObject;

/**
 * 播放器状态监听
 */
class PlayerStateListener implements OnPlayStateChangedListener {
    public final TemplatePlayComponent component;
    /**
     * Used only as an extra on the video_start event.
     */
    public final int orientation;
    public final JSONObject adConfig;

    public PlayerStateListener(TemplatePlayComponent component, int orientation, JSONObject adConfig) {
        this.component = component;
        this.orientation = orientation;
        this.adConfig = adConfig;
    }

    @Override
    public final void onStateChanged(VideoPlayerView player, PlayState state) {
        try {
            // The latest player is stored on every state change so the STARTED branch can read its
            // duration through the component.
            component.videoPlayer = player;
            switch (state) {
                case STARTED:
                    // This is set on resume as well as on start, so the RELEASE event's
                    // video_duration counts from the most recent start or resume.
                    component.playStartTime = SystemClock.elapsedRealtime();
                    //播放器部分操作，开始播放
                    if (!component.paused){
                        long totalDurationMillis = component.videoPlayer.getDuration();
                        // Rounds up to whole seconds: 30500 ms gives 31, and exactly 30000 ms
                        // gives 30.
                        int actualTotalSeconds = (int) Math.ceil((double) totalDurationMillis / 1000.0);
                        if (actualTotalSeconds != component.videoDurationSeconds) {
                            component.videoDurationSeconds = actualTotalSeconds;
                            if (component.adResponse != null){
                                // An unset reward time (zero or less) or one longer than the video
                                // falls back to the full video length; for example, a reward time
                                // of 40 on a 31-second video gives a 31-second reward countdown.
                                // Otherwise rewardCountdown keeps its current value.
                                if (component.adResponse.getRewardTime() <=0 || component.adResponse.getRewardTime() > component.videoDurationSeconds){
                                    component.rewardCountdown = component.videoDurationSeconds;
                                }
                            }
                        }
                        //Video Start
                        TrackManager.getInstance().track(new TrackEvent(component.adFlowContext, "video_start")
                                .putExtra("actual_video_duration",totalDurationMillis)
                                .put("is_muted", component.muted)
                                .putExtra("orientation", orientation));
                    }
                    
                    // This check runs after the fresh-start block, so on a resume video_start is
                    // skipped and this block runs instead. Clearing the flag here lets the
                    // runnables posted below keep ticking. pause_duration is the gap between the
                    // two elapsedRealtime readings.
                    if (component.paused) {
                        component.paused = false;
                        // 恢复播放
                        TrackManager.getInstance().track(new TrackEvent(component.adFlowContext, "video_resume")
                                .putExtra("watch_duration",component.watchDuration)
                                .putExtra("pause_duration",component.playStartTime - component.pauseStartTime));
                        ContextCleaner.onVideoPauseChanged(component.adFlowContext, false);
                        //Video_event
                        ComponentEvent resumeEvent = new ComponentEvent();
                        resumeEvent.name = "video_event";
                        resumeEvent.data.put("config", adConfig);
                        resumeEvent.data.put("video_event", VideoEventType.resume);
                        component.flowExecutor.execute(resumeEvent);
                    }
                    
                    // 播放开始或恢复时启动倒计时
                    if (component.countdownRunnable != null) {
                        // 安全起见，先移除再添加，防止重复添加
                        component.mainHandler.removeCallbacks(component.countdownRunnable);
                        // Without the removal, a runnable already queued would become two parallel
                        // one-second loops, each decrementing the shared counters.
                        component.mainHandler.post(component.countdownRunnable);
                    }
                    // The reward countdown runs only for reward ad types, and only when a reward
                    // runnable has been created.
                    if (component.adResponse != null && component.adResponse.isRewardAdType()){
                        if (component.rewardRunnable != null) {
                            // 安全起见，先移除再添加，防止重复添加
                            component.mainHandler.removeCallbacks(component.rewardRunnable);
                            component.mainHandler.post(component.rewardRunnable);
                        }
                    }
                    // 上报 start 事件
                    ComponentEvent startEvent = new ComponentEvent();
                    startEvent.name = "video_event";
                    startEvent.data.put("config", adConfig);
                    startEvent.data.put("video_event", VideoEventType.start);
                    component.flowExecutor.execute(startEvent);
                    break;
                case PAUSED:
                    component.pauseStartTime = SystemClock.elapsedRealtime();
                    // Setting paused makes both countdown runnables return on their next tick
                    // without reposting; STARTED reposts them.
                    component.paused = true;
                    TrackManager.getInstance().track(new TrackEvent(component.adFlowContext, "video_pause")
                            .putExtra("watch_duration",component.watchDuration));
                    //Video_event
                    ComponentEvent pauseEvent = new ComponentEvent();
                    pauseEvent.name = "video_event";
                    pauseEvent.data.put("config", adConfig);
                    pauseEvent.data.put("video_event", VideoEventType.pause);
                    component.flowExecutor.execute(pauseEvent);
                    // ContextCleaner is told about the pause only if the player has not completed.
                    if (!player.completed){
                        ContextCleaner.onVideoPauseChanged(component.adFlowContext, true);
                    }
                    break;
                case BUFFERING:
                    ContextCleaner.onVideoBuffering(component.adFlowContext);
                    break;
                case COMPLETED:
                    // These are the same reward steps as when the reward countdown reaches zero:
                    // set the flag on the component, put reward_available in the flow context,
                    // dispatch adReward and call trackReward.
                    if (component.adResponse != null && component.adResponse.isRewardAdType()){
                        // 看完了，发奖
                        component.rewardAvailable = true;
                        if (component.adFlowContext != null) {
                            component.adFlowContext.put("reward_available", true);
                            component.adFlowContext.eventDispatcher.dispatch("adReward", null);
                        }
                        component.trackReward();
                    }
                    // 上报播放完成进度
                    TrackManager.getInstance().track(new TrackEvent(component.adFlowContext, "video_progress")
                            .put("progress", 100)
                            .putExtra("actual_video_duration",component.actualDuration)
                            .putExtra("watch_duration",component.watchDuration));
                    //回调前端
                    if (component.adFlowContext != null) {
                        component.adFlowContext.eventDispatcher.dispatch("onVideoComplete", null);
                    }
                    
                    // 上报 video_event
                    // 触发场景：视频播放完成
                    FlowExecutor executor = component.flowExecutor;
                    // The order is the complete video event, then release_player, then finish on
                    // the executor. With no executor none of these run, though the tracking and
                    // onVideoComplete dispatch above have already happened.
                    if (executor != null) {
                        ComponentEvent completeEvent = new ComponentEvent();
                        completeEvent.name = "video_event";
                        completeEvent.data.put("config", adConfig);
                        completeEvent.data.put("video_event", VideoEventType.complete);
                        executor.execute(completeEvent);
                        ComponentEvent releaseEvent = new ComponentEvent();
                        releaseEvent.name = "release_player";
                        releaseEvent.data.put("config", adConfig);
                        component.flowExecutor.execute(releaseEvent);
                        component.flowExecutor.finish();
                    }
                    break;
                case RELEASE:
                    // Tracks the wall-clock time of disappearance and the milliseconds elapsed
                    // since playStartTime.
                    TrackManager.getInstance().track(new TrackEvent(component.adFlowContext, "2000146")
                            .put("video_disappear_time", System.currentTimeMillis())
                            .put("video_duration", SystemClock.elapsedRealtime() - component.playStartTime));
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            // An exception in any branch is logged and swallowed, and the steps after the failing
            // one in that branch are skipped.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [TemplatePlayComponent]  onStateChanged Failed: " + e);
        }
    }
}
