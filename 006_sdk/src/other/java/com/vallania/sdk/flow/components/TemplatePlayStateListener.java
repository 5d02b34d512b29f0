/*
 * Maps player state changes onto the component's shared fields, engine video events and OMSDK
 * calls. STARTED starts or resumes the countdown, PAUSED stops it through the paused flag,
 * COMPLETED reports full progress, releases the player and finishes the component, and RELEASE
 * reports how long playback ran since the latest start.
 */
package com.vallania.sdk.flow.components;

import android.os.SystemClock;

import com.vallania.sdk.base.common.video.player.PlayState;
import com.vallania.sdk.base.common.video.view.VideoPlayerView;
import com.vallania.sdk.base.common.video.view.VideoStateListener;
import com.vallania.sdk.base.manager.TimeManager;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.AdVideoTracker;
import com.vallania.sdk.utils.OmsdkEmptyCallback;

import org.json.JSONObject;

class TemplatePlayStateListener implements VideoStateListener {
    public final JSONObject config;
    public final TemplatePlayComponent component;

    public TemplatePlayStateListener(TemplatePlayComponent component, JSONObject config) {
        this.component = component;
        this.config = config;
    }

    @Override
    public final void onStateChanged(VideoPlayerView player, PlayState state) {
        // Stored on every state change so the close click can check whether playback completed.
        component.playerView = player;
        switch (state) {
            case STARTED: {
                // On a fresh start the ad's duration is replaced by the player's, rounded up to
                // whole seconds: 14200 ms becomes 15. On a resume the value is kept, so the
                // countdown continues from what remains.
                if (!component.paused) {
                    long currentVideoDuration = (int) Math.ceil(component.playerView.getDuration() / 1000.0);
                    if (currentVideoDuration != component.videoDuration) {
                        component.videoDuration = currentVideoDuration;
                    }
                }
                // The resume branch clears paused before the countdown restart below and tells
                // OMSDK to resume.
                if (component.paused) {
                    //resume事件上报
                    component.paused = false;
                    FlowContext context = component.context;
                    if (context != null) {
                        //注意 resume事件track
                        OMSDKApiProvider omsdk = (OMSDKApiProvider) context.get("om_sdk");
                        if (omsdk != null) {
                            omsdk.invoke("resume", false, null, null, true, new OmsdkEmptyCallback());
                        }
                    }
                    //点上resume事件
                    ComponentEvent event = new ComponentEvent();
                    event.name = "video_event";
                    event.params.put("config", config);
                    event.params.put("video_event", VideoEventType.resume);
                    component.executor.sendEvent(event);
                }

                //倒计时回调task
                Runnable countdownTask = component.countdownTask;
                // paused must already be cleared above, otherwise the task returns at once. PAUSED
                // ends the task's self-posting chain, and this call restarts it; a tick still
                // queued from before the pause is dropped first, so only one chain runs.
                if (countdownTask != null) {
                    component.handler.removeCallbacks(countdownTask);
                    countdownTask.run();
                }

                //记录视频当前播放的时间
                component.startTime = SystemClock.elapsedRealtime();

                //向引擎发送start回调，通知start事件点上去
                ComponentEvent event = new ComponentEvent();
                // A start event goes out on every STARTED, including one that follows a pause,
                // right after any resume event.
                event.name = "video_event";
                event.params.put("config", config);
                event.params.put("video_event", VideoEventType.start);
                component.executor.sendEvent(event);
            }
            break;
            // Buffering is only tracked and leaves paused unchanged, so the countdown keeps
            // ticking.
            case BUFFERING:
                //缓冲单独处理，不进入pause
                AdVideoTracker.trackBuffering(component.context);
                break;
            case PAUSED: {
                // Setting paused makes the next countdown tick return without reposting, which
                // stops the countdown.
                component.paused = true;
                //向引擎发送pause回调，通知pause事件点上去
                ComponentEvent event = new ComponentEvent();
                event.name = "video_event";
                event.params.put("config", config);
                event.params.put("video_event", VideoEventType.pause);
                component.executor.sendEvent(event);
                //注意 pause事件track
                FlowContext context = component.context;
                // OMSDK is told to pause only while playback has not completed.
                if (!player.completed && context != null) {
                    OMSDKApiProvider omsdk = (OMSDKApiProvider) context.get("om_sdk");
                    if (omsdk != null) {
                        omsdk.invoke("pause", true, null, null, true, new OmsdkEmptyCallback());
                    }
                }
            }
            break;
            case COMPLETED: {
                //上报video_progress=100事件
                TrackManager.getInstance().track(new TrackEventData("video_progress", component.context).putData("progress", 100));
                // Progress 100 is reported here because the progress listener never reports a step
                // of 100; without an executor nothing else happens and the component is not
                // finished.
                FlowExecutor executor = component.executor;
                if (executor != null) {
                    //点上完成事件
                    ComponentEvent completeEvent = new ComponentEvent();
                    completeEvent.name = "video_event";
                    completeEvent.params.put("config", config);
                    completeEvent.params.put("video_event", VideoEventType.complete);
                    executor.sendEvent(completeEvent);
                    //侦测到完成后，通知引擎对player进行重置
                    ComponentEvent releaseEvent = new ComponentEvent();
                    releaseEvent.name = "release_player";
                    releaseEvent.params.put("config", config);
                    component.executor.sendEvent(releaseEvent);
                    //通知引擎组件播放完毕
                    component.executor.finishComponent();
                }
            }
            break;
            // Duration is measured from the latest STARTED, so after a resume it covers only the
            // time since that resume: a start at 10000 ms and a release at 25000 ms report 15000.
            case RELEASE: {
                //上报播放器消失时间及播放时长
                TrackManager.getInstance().track(new TrackEventData("2000146", component.context).putData("video_disappear_time", TimeManager.instance.getCurrentTime()).putData("video_duration", SystemClock.elapsedRealtime() - component.startTime));
            }
            break;
            default:
                break;
        }
    }
}
