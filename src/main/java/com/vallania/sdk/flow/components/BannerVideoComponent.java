/*
 * Builds and starts a video banner inside a host view taken from the component context, and tears
 * it down on destroy. execute consumes the VisibilityTrackingView stored under
 * "banner_content_view" and reads the ad from "show_ad". It wires a BannerVideoContainer to a
 * VideoPlayPresenter, adds the container's root view to the host and starts playback before
 * invoking the callback. Failures after the context check go to ComponentErrorHandler instead of
 * the callback. destroy null-checks the player resources, so it can run after a partial execute.
 */
package com.vallania.sdk.flow.components;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.util.ComponentErrorHandler;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.banner.VisibilityTrackingView;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.helper.BannerTrackerHelper;
import com.vallania.sdk.flow.components.video.BannerVideoContainer;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.utils.OmsdkUtils;

import org.json.JSONObject;

@SceneComponent("banner_video")
public class BannerVideoComponent extends BannerBaseComponent {
    public VideoPlayPresenter videoController;
    // 广告数据相关
    public AdResponse adResponse;
    public BannerVideoContainer videoContainer;

    @Override
    public final void execute(ComponentContext context, MainThreadCallback callback, JSONObject sceneParams) {
        try {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerVideoComponent] Creating video banner for load phase");
            // A null context returns without calling either the callback or the error handler.
            if (context == null) {
                TrackHelper.trackComponentContextNull("BannerVideoComponent");
                VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerVideoComponent] context is null, return!");
                return;
            }
            this.context = context;
            // 验证 App 运行环境正确性
            if (AppContextHolder.getInstance().getAppContext() == null) {
                throw new Exception("App context is null");
            }

            // 取出 banner 容器
            Object bannerContentViewObj = context.get("banner_content_view");
            if (!(bannerContentViewObj instanceof VisibilityTrackingView)) {
                throw new Exception("Banner Content View is not VisibilityTrackingView");
            }
            // Removing the key lets only one component consume the host view; a second execute on
            // the same context would fail the type check above.
            context.remove("banner_content_view");
            VisibilityTrackingView bannerView = (VisibilityTrackingView) bannerContentViewObj;
            // The host view keeps a reference to this component through setDravivanTag.
            bannerView.setDravivanTag(this);

            // 获取广告数据
            adResponse = (AdResponse) context.get("show_ad");
            if (adResponse == null) {
                throw new Exception("AdResponse not found in context");
            }
            // 创建视频容器
            videoContainer = new BannerVideoContainer();
            // 追踪容器创建
            BannerTrackerHelper.trackBannerContainerCreate(adResponse, this.context);
            // 创建视频控制器
            videoController = new VideoPlayPresenter(videoContainer, this.context, adResponse, callback, sceneParams, 0L);

            // The container's root view is attached to the host before playback starts.
            bannerView.addView(videoContainer.rootView);
            // 开始播放
            if (videoController != null) {
                videoController.startPlay();
            }

            // Invoked only after playback has started; when any step above throws, the callback is
            // never called and the error handler reports the failure instead.
            callback.invoke();

            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerVideoComponent] Video banner view created successfully");
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute BannerVideoComponent", e);
            if (context != null) {
                ComponentErrorHandler.handleError(context, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "BannerVideoComponent failed: " + e.getMessage()));
            }
        }
    }

    @Override
    public final void destroy(String reason) {
        // Placed outside the try, so an exception from clearClickRecord escapes destroy instead of
        // being logged.
        AdViewHelper.clearClickRecord(adResponse);
        try {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerVideoComponent] destroy");
            // 释放视频控制器资源
            if (videoController != null) {
                // The presenter is released before the container it was built on.
                videoController.destroy();
            }
            // 释放容器资源
            if (videoContainer != null) {
                videoContainer.destroy();
            }
            // 结束 OMSDK 会话
            if (context != null) {
                OmsdkUtils.destroyOmSession(context);
            }
            // 追踪容器销毁
            BannerTrackerHelper.trackBannerDestroy(this.context, reason);
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerVideoComponent] destroy Failed: ", e));
        }
    }
}
