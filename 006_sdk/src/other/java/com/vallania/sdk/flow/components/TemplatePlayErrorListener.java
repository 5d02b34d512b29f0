/*
 * Handles a video player failure for a TemplatePlayComponent by reading and writing that
 * component's shared fields. It stores the failing player view, sends tracking through
 * TrackManager and TrackingApiProvider, and asks the flow executor to release the player. The
 * error type then decides how playback ends. The config given at construction is passed on
 * unchanged in the release event.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.view.VideoErrorListener;
import com.vallania.sdk.base.common.video.view.VideoPlayerView;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

/**
 * Player error listener. It reports the error, releases the player and then ends either the show
 * or just this component.
 */
class TemplatePlayErrorListener implements VideoErrorListener {
    public final FlowContext context;
    public final JSONObject config;
    public final TemplatePlayComponent component;

    public TemplatePlayErrorListener(TemplatePlayComponent component, FlowContext context, JSONObject config) {
        this.component = component;
        this.context = context;
        this.config = config;
    }

    // 分发onError事件
    @Override
    public final void onError(VideoPlayerView player, int errorType, int code, String msg) {
        // The failing player replaces component.playerView, which the state listener also does on
        // every callback.
        component.playerView = player;
        // track video play error
        //上报视频播放错误，2000021+errorCode
        TrackManager.getInstance().track(new TrackEventData("2000021", component.context).putData("error_code", code).putData("video_url", component.adResponse.getMediaFile()).putData("error_msg", msg));
        // Uses the context captured at play time, not component.context.
        TrackingApiProvider.trackEvent("trackVideoError", context);
        //向引擎发送release_player回调，对播放器进行初始化
        FlowExecutor executor = component.executor;
        // With no executor, no release event is sent, but the error type below still decides how
        // playback ends.
        if (executor != null) {
            ComponentEvent event = new ComponentEvent();
            event.name = "release_player";
            event.params.put("config", config);
            executor.sendEvent(event);
        }
        //根据error的类型，决定结束展示或结束组件
        if (errorType == Const.ERROR_TYPE_FIRST_FRAME) {
            // Only a first-frame failure counts as a failed show: the flow manager gets
            // onShowError with the video-play-fail code, and the activity is closed if one is set.
            component.context.flowManager.dispatchCallback("onShowError", ComponentError.create(ComponentError.SHOW_FAILED_VIDEO_PLAY_FAIL));
            if (component.activity != null) {
                component.activity.finish();
            }
        } else {
            // Any other error type ends only this component, and nothing happens when no executor
            // is set.
            if (component.executor != null) {
                component.executor.finishComponent();
            }
        }
    }
}
