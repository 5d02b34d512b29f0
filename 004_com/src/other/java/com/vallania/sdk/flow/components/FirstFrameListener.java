/*
 * Handles the first rendered video frame. It tracks a zero-progress video_progress event with the
 * player's duration and the watch time so far, and notifies ContextCleaner with the video
 * container. When the component's impStandard is 1 it also runs a first_frame flow event that
 * carries the ad config.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.OnFirstFrameListener;
import com.vallania.sdk.base.common.video.view.VideoPlayerView;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.ContextCleaner;

import org.json.JSONObject;

/**
 * 视频首帧监听
 */
class FirstFrameListener implements OnFirstFrameListener {
    public final TemplatePlayComponent component;
    public final JSONObject adConfig;

    public FirstFrameListener(TemplatePlayComponent component, JSONObject adConfig) {
        this.component = component;
        this.adConfig = adConfig;
    }

    @Override
    public final void onFirstFrame(VideoPlayerView player){
        try {
            //第一帧渲染出来了
            TrackManager.getInstance().track(new TrackEvent(component.adFlowContext, "video_progress")
                    .put("progress", 0)
                    .putExtra("actual_video_duration", player.getDuration())
                    .putExtra("watch_duration",component.watchDuration));
            ContextCleaner.onVideoFirstFrame(component.adFlowContext, component.videoContainer);
            // first_frame goes through the flow only when impStandard equals 1 and an executor
            // exists; in every other case the first frame produces only the tracking and
            // ContextCleaner calls.
            if (component.impStandard == 1){
                if (component.flowExecutor != null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [TemplatePlayComponent] callback by onFirstFrame!");
                    // 执行 first_frame 动作
                    ComponentEvent firstFrameEvent = new ComponentEvent();
                    firstFrameEvent.name = "first_frame";
                    firstFrameEvent.data.put("config", adConfig);
                    component.flowExecutor.execute(firstFrameEvent);
                }
            }
        }catch (Exception e){
            // Any exception from tracking or the flow is logged and swallowed, so the player
            // callback does not throw.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [TemplatePlayComponent]  onFirstFrame Failed: " + e);
        }
    }
}
