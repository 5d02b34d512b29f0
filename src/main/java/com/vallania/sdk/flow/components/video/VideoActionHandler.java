/*
 * Handles user actions on the video ad: toggling mute, tapping the player and closing the banner.
 * Each action reads or writes state held on the shared VideoPlayPresenter and reports a tracking
 * event. It then passes the action on to the player, the component executor, the lifecycle
 * callbacks, the OM SDK provider stored in the component context, or the VideoContainer. The
 * container may be null, and then a close is only tracked.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.nativead.VideoLifecycleCallbacks;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.FlowModel;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.BannerUtils;

/**
 * 视频操作处理（静音、点击、关闭等）
 */
public final class VideoActionHandler {
    
    /**
     * May be null; only onBannerClose uses it, and it checks for null first.
     */
    public final VideoContainer container;
    public final VideoPlayPresenter presenter;
    
    public VideoActionHandler(VideoPlayPresenter presenter, VideoContainer container) {
        this.presenter = presenter;
        this.container = container;
    }
    
    /**
     * 切换静音状态
     */
    public final void toggleMute() {
        boolean muted;
        try {
            // The presenter's muted flag is flipped before tracking, so the event reports the new
            // state; for example, false becomes true and is_muted is sent as true.
            presenter.muted = !presenter.muted;
            TrackManager.getInstance()
                    .track(new TrackEventData(presenter.componentContext, "m_sound_click")
                            .putParam("is_muted", Boolean.valueOf(presenter.muted)));
            presenter.videoController.setMuted(presenter.muted);
            ComponentExecutor executor = presenter.eventExecutor;
            if (executor != null) {
                FlowModel model = new FlowModel();
                model.event = "video_mute";
                model.data.put("config", presenter.config);
                model.data.put("isMute", presenter.muted);
                // The flow receives both the raw flag and a matching mute or unmute event type.
                model.data.put("video_event", presenter.muted ? VideoEventType.mute : VideoEventType.unmute);
                executor.execute(model);
            }
            muted = presenter.muted;
            try {
                VideoLifecycleCallbacks callbacks = presenter.videoLifecycleCallbacks;
                if (callbacks != null) {
                    callbacks.onVideoMute(muted);
                }
            } catch (Exception e) {
                // 忽略回调异常
            }
        } catch (Exception e) {
            // If any earlier step throws, including the player call, the state is forced to muted
            // rather than restored, so the next toggle unmutes.
            presenter.muted = true;
        }

        // 同步静音状态到 OM SDK
        ComponentContext componentContext = presenter.componentContext;
        // Read after the try, so the OM SDK receives the forced muted value when the toggle
        // failed.
        boolean currentMuted = presenter.muted;
        if (componentContext != null) {
            try {
                OMSDKApiProvider provider = (OMSDKApiProvider) componentContext.get("om_sdk");
                if (provider != null) {
                    provider.callApi("setMuteState", Boolean.valueOf(currentMuted), null, null, true, null);
                }
            } catch (Exception e) {
                // 忽略异常
            }
        }
    }
    
    /**
     * 处理播放器点击事件
     */
    public final void onPlayerClick() {
        // No touch coordinates are available here, so x and y are both reported as 0.
        float position = 0;
        // The click is reported to the presenter and tracked twice, as click_player and
        // template_click, before BannerUtils acts on it.
        presenter.sendAdClick();
        TrackManager.getInstance()
                .track(new TrackEventData(presenter.componentContext, "click_player")
                        .putParam("x", Float.valueOf(position))
                        .putParam("y", Float.valueOf(position)));
        presenter.trackClick("template_click");
        BannerUtils.handleClick(presenter.componentContext);
    }
    
    /**
     * 处理 Banner 关闭事件
     */
    public final void onBannerClose() {
        ComponentContext componentContext = presenter.componentContext;
        AdResponse adResponse = presenter.adResponse;
        try {
            // A tracking failure is only logged and does not stop the close-reason view from
            // showing.
            TrackEventData event = new TrackEventData(adResponse, componentContext, "banner_first_close");
            TrackManager.getInstance().track(event);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [BannerVideoComponent] trackBannerContainerCreateSuccess Failed: " + e);
        }
        if (container != null) {
            container.showCloseReasonView();
        }
    }
}
