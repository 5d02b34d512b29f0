/*
 * Sets up native video playback for an ad. It takes the ad response and an optional MediaView from
 * the shared FlowContext, builds a VideoPlayerView driven by a VideoPlayPresenter, attaches the
 * player's view and starts playback. A successful setup completes the FlowExecutor; any exception
 * is logged and reported as SHOW_FAILED_INTERNAL_ERROR without completing it. destroy releases the
 * presenter and then the slot through ComponentHelper.
 */
package com.vallania.sdk.flow.components;

import android.content.Context;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ErrorReporter;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.ComponentHelper;
import com.vallania.sdk.flow.components.video.VideoPlayerView;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.AdTracker;

import org.json.JSONObject;

/**
 * 原生视频场景组件
 * Native video scene component
 */
@SceneComponent("native_video")
public class NativeVideoComponent extends NativeBaseComponent {
    /**
     * Null until execute gets past the ad response check; destroy skips release while it is null.
     */
    public VideoPlayPresenter presenter;

    @Override
    public final void execute(FlowContext context, FlowExecutor executor, JSONObject managerConfig) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeVideoComponent] Creating video native for load phase");
            // With no context there is nowhere to register the component or report an error, so it
            // only tracks the event and returns.
            if(context == null){
                AdTracker.track("NativeVideoComponent");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeVideoComponent] context is null, return!");
                return;
            }
            // Kept so that destroy can pass it to ComponentHelper.release.
            this.context = context;
            // 在 context 中注册当前组件
            // register this component in context
            context.put("native_component",this);
            // 获取app context
            // get appContext of application
            Context appContext = AppContextHolder.getInstance().getAppContext();
            if (appContext == null) {
                throw new Exception("App context is null");
            }
            // 获取MediaView
            // get MediaView
            MediaView mediaView  = (MediaView) context.get("native_media_view");
            // Unlike the image component, the MediaView entry is cleared right after it is read
            // and before the ad response check, so it is gone even when setup then fails.
            context.remove("native_media_view");
            // 获取广告响应对象
            // get ad response object
            AdResponse adResponse = (AdResponse) context.get("show_ad");
            if (adResponse == null) {
                throw new Exception("AdResponse not found in context");
            }
            // 创建 VideoPlayerView
            // create VideoPlayerView
            VideoPlayerView videoPlayerView = new VideoPlayerView();
            // 创建 VideoPlayPresenter
            // create VideoPlayPresenter
            presenter = new VideoPlayPresenter(
                    videoPlayerView,
                    context,
                    adResponse,
                    executor,
                    managerConfig,
                    0L
            );

            // 将原生视频视图添加到MediaView中
            // add native video view to MediaView
            if (mediaView != null) {
                // Without a MediaView the presenter is still built and playback still starts; only
                // attaching the view is skipped.
                mediaView.addView(videoPlayerView.containerView);
            }
            // 开始播放
            // start playback
            if (presenter != null) {
                presenter.startPlayback();
            }
            // Completion comes after startPlayback and before the success log; an exception from
            // startPlayback skips both.
            executor.complete();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeVideoComponent] Video native view created successfully");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute NativeVideoComponent", e);
            if (context != null){
                ErrorReporter.report(context, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR,
                        "NativeVideoComponent failed: " + e.getMessage()));
            }
        }
    }

    @Override
    public final void destroy(String slotKey) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeVideoComponent] destroy");
            // If release throws, control jumps to the catch below, and ComponentHelper.release is
            // not reached for this call.
            if(presenter != null){
                presenter.release();
            }
            // Runs when presenter is null too. It uses the context saved by execute, which is null
            // if execute returned early.
            ComponentHelper.release(context, slotKey);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [NativeVideoComponent] destroy Failed: ", e));
        }
    }
}
