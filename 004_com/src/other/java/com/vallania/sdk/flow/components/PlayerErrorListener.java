/*
 * Handles a video player error for the template play component. It records the failure and asks
 * the flow executor to release the player. It then saves the reward state into the flow context
 * and ends the ad display. It reads and writes fields of the TemplatePlayComponent it was built
 * with (videoPlayer, flowExecutor, adActivity, rewardAvailable). The error type picks the ending:
 * Const.ERROR_TYPE_FIRST_FRAME reports a show error and closes the activity, and any other type
 * lets the executor finish the flow.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.view.OnPlayErrorListener;
import com.vallania.sdk.base.common.video.view.VideoPlayerView;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.context.AdFlowContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

/**
 * 错误监听
 */
class PlayerErrorListener implements OnPlayErrorListener {
    public final TemplatePlayComponent component;
    public final AdFlowContext adFlowContext;
    public final JSONObject adConfig;

    public PlayerErrorListener(TemplatePlayComponent component, AdFlowContext adFlowContext, JSONObject adConfig) {
        this.component = component;
        // The tracking call uses this captured context. The remaining steps read
        // component.adFlowContext.
        this.adFlowContext = adFlowContext;
        this.adConfig = adConfig;
    }

    /**
     * Tracks the error, releases the player and stores the reward state. what == 10 dispatches
     * onShowError 30107 and finishes the activity, while any other value only finishes the
     * executor. Always returns false; on an exception it is logged and the player is still
     * released and the display finished.
     */
    @Override
    public final boolean onError(VideoPlayerView player, int what, int extra, String msg) {
        try {
            // Stored first, so the component holds the failing player even if a later step throws.
            component.videoPlayer = player;
            // 封装错误参数
            TrackManager.getInstance().track(new TrackEvent(component.adFlowContext, "2000021")
                    .put("error_code", extra)
                    .put("video_url",component.adResponse.getMediaFile())
                    .put("error_msg",msg)
                    .putExtra("watch_duration",component.watchDuration));
            // 上报视频播放错误追踪（errors）
            TrackingApiProvider.track(adFlowContext,"trackVideoError");
            //返回错误需要关闭播放器
            FlowExecutor executor = component.flowExecutor;
            // With no executor, no release event is sent on this path.
            if (executor != null) {
                ComponentEvent releaseEvent = new ComponentEvent();
                releaseEvent.name = "release_player";
                // The release handler receives the same adConfig this listener was constructed
                // with.
                releaseEvent.data.put("config", adConfig);
                executor.execute(releaseEvent);
            }
            // 激励
            if (component.adFlowContext != null) {
                // Written before the display ends, so later readers of reward_available see
                // whether the countdown reached zero and set rewardAvailable before the error.
                component.adFlowContext.put("reward_available", component.rewardAvailable);
            }
            // 错误类型 10 直接结束展示
            if (what == Const.ERROR_TYPE_FIRST_FRAME){
                // On this branch the executor is not finished; only the activity is closed after
                // listeners get the error.
                component.adFlowContext.eventDispatcher.dispatch("onShowError", ComponentError.create(ComponentError.SHOW_FAILED_VIDEO_PLAY_FAIL));
                if (component.adActivity!=null){
                    component.adActivity.finish();
                }
            }else {
                // 其他错误交给执行器结束流程
                FlowExecutor flowExecutor = component.flowExecutor;
                if(flowExecutor!=null){
                    flowExecutor.finish();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // 异常时仍需关闭播放器并结束展示
            try {
                // Release and finish run together only when an executor exists. The activity is
                // closed in either case, whichever step threw before.
                FlowExecutor flowExecutor = component.flowExecutor;
                if (flowExecutor != null) {
                    ComponentEvent releaseEvent = new ComponentEvent();
                    releaseEvent.name = "release_player";
                    releaseEvent.data.put("config", adConfig);
                    flowExecutor.execute(releaseEvent);
                    flowExecutor.finish();
                }
                if (component.adActivity != null) {
                    component.adActivity.finish();
                }
            } catch (Exception cleanupError) {
                // A second failure is only logged, so onError still returns normally.
                cleanupError.printStackTrace();
            }
        }
        return false;
    }
}
