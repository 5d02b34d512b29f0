/*
 * Reacts to playback errors on the video ad. onVideoError, also reachable as onError, records the
 * failing view on the presenter and reports tracking events. It releases the player through the
 * executor for ad types other than native-video and banner-video, and stores whether the reward
 * was granted in the component context. Errors of any type except the first-frame type only finish
 * the executor; first-frame errors instead show the close button and dispatch onShowError. Every
 * path returns false.
 */
package com.vallania.sdk.flow.components.video;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.common.video.view.ErrorListener;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.FlowModel;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class VideoErrorHandler implements ErrorListener {

    public final VideoPlayPresenter presenter;

    public VideoErrorHandler(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    /** The name the stuck watchdog calls. */
    public final boolean onError(BaseVideoView baseVideoView, int errorType, int IDCode, String errorMsg) { return onVideoError(baseVideoView, errorType, IDCode, errorMsg); }

    @Override
    public final boolean onVideoError(BaseVideoView baseVideoView, int errorType, int IDCode, String errorMsg) {
        try {
            // Stored first, so later presenter code sees the view that failed even if the tracking
            // below throws.
            presenter.videoView = baseVideoView;

            // 跟踪视频错误事件
            TrackManager.getInstance()
                    .track(new TrackEventData(presenter.componentContext, "2000021")
                            .putParam("error_code", Integer.valueOf(IDCode))
                            .putParam("video_url", presenter.adResponse.getMediaFile())
                            .putParam("error_msg", errorMsg)
                            .putExtra("watch_duration", Long.valueOf(presenter.watchDuration)));

            // 发送视频错误事件
            TrackingApiProvider.trackEvent(presenter.componentContext, "trackVideoError");

            // 释放播放器
            if (presenter.executor != null) {
                // For native-video and banner-video the player is left in place; every other ad
                // type gets a release_player step.
                if (!TextUtils.equals(presenter.adResponse.getAdType(), "native-video")
                        && !TextUtils.equals(presenter.adResponse.getAdType(), "banner-video")) {
                    FlowModel model = new FlowModel();
                    model.event = "release_player";
                    model.data.put("config", presenter.config);
                    presenter.executor.execute(model);
                }
            }

            // 将奖励状态写入 ComponentContext
            ComponentContext rewardContext = presenter.componentContext;
            if (rewardContext != null) {
                // Written before the error-type branch, so every error path that reaches this
                // point leaves reward_available set.
                rewardContext.put("reward_available", Boolean.valueOf(presenter.rewardGranted));
            }

            // 除类型 10 以外的错误只结束执行流程
            if (errorType != Const.ERROR_TYPE_FIRST_FRAME) {
                ComponentExecutor executor = presenter.executor;
                if (executor != null) {
                    executor.finish();
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        try {
            // Called before the dispatch, so the close button shows even when the context or its
            // holder is missing.
            presenter.showCloseButtonAndFinish();

            // 通知展示错误
            ComponentContext componentContext = presenter.componentContext;
            if (componentContext != null) {
                AdFlowManager extras = componentContext.componentHolder;
                if (extras != null) {
                    extras.dispatchEvent("onShowError", ComponentError.create(ComponentError.SHOW_FAILED_VIDEO_PLAY_FAIL));
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            // If anything in the first-frame path threw, the close-and-finish call is tried once
            // more and the failure is logged. A second failure is ignored and falls through to
            // return false.
            try {
                // 即使失败也尝试显示关闭按钮并 finish
                presenter.showCloseButtonAndFinish();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerVideoContainer] destroy Failed: " + e);
                return false;
            } catch (Exception innerE) {
                // 忽略异常
            }
        }
        return false;
    }

}
