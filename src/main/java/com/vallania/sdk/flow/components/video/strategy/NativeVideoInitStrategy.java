/*
 * Prepares a VideoPlayerView for native video playback. initContainer rejects other container
 * types and a null adResponse. It then reads an optional list of clickable views from the flow
 * context's "native_clickable_views" extra and wraps it in a NativeContainerInitConfig. Next it
 * inflates the native video layout with the application-wide context and stores the root and its
 * key child views in the container's public fields. Every failure reaches the caller as an
 * exception; failures during view setup are logged before they are rethrown.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.NativeContainerInitConfig;
import com.vallania.sdk.base.common.video.view.VideoPlayerView;
import com.vallania.sdk.flow.context.FlowContext;

import java.util.List;

/**
 * Native 视频容器的初始化策略
 */
public final class NativeVideoInitStrategy implements ContainerStrategy {

    public final AdResponse adResponse;
    /**
     * May be null; initContainer then proceeds with no clickable views.
     */
    public final FlowContext flowContext;

    public NativeVideoInitStrategy(AdResponse adResponse, FlowContext flowContext) {
        this.adResponse = adResponse;
        this.flowContext = flowContext;
    }

    @Override
    public boolean canHandle(IAdContainer container) {
        // Matches the type check at the top of initContainer, so a container that passes here will
        // not be rejected there.
        return container instanceof VideoPlayerView;
    }

    @Override
    public void initContainer(IAdContainer container) throws Exception {
        if (!(container instanceof VideoPlayerView)) {
            throw new IllegalArgumentException("Container must be NativeVideoContainer");
        }

        if (adResponse == null) {
             throw new Exception("adResponse is null, cannot initialize container");
        }

        // Stays null when there is no flow context, no extra, or an extra that is not a List. The
        // element types of the list are not checked here.
        List<View> clickableViews = null;
        try {
            if (flowContext != null) {
               Object clickableViewsObj = flowContext.getExtra("native_clickable_views");
               if (clickableViewsObj instanceof List) {
                   try {
                       clickableViews = (List<View>) clickableViewsObj;
                   } catch (ClassCastException ignored) {}
               }
            }
        } catch (Exception e) {
            // 读取失败时不生成配置
            throw new Exception("NativeVideoContainerInitConfig is null");
        }

        // Parse Config
        NativeContainerInitConfig baseConfig = null;
        try {
            // The config carries only the clickable views, which may be null.
            NativeContainerInitConfig.Builder builder = new NativeContainerInitConfig.Builder();
            builder.clickableViews = clickableViews;
            baseConfig = new NativeContainerInitConfig(builder);
        } catch (Exception e) {
             baseConfig = null;
        }

        // Initialize Views
        VideoPlayerView videoContainer = (VideoPlayerView) container;

        // Null here only when building the config threw an exception.
        if (baseConfig == null) {
            throw new Exception("NativeVideoContainerInitConfig is null");
        }

        // Initialize Views
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                throw new Exception("context is null");
            }
            // Inflated with no parent, so the root's layout_ attributes are not applied and the
            // view stays detached. The container keeps it in rootView.
            View rootView = LayoutInflater.from(context).inflate(R.layout.zm_native_video_layout, null, false);
            // Assigned before the null check, so the container's rootView field is overwritten
            // even when this step then fails.
            videoContainer.rootView = rootView;
            if(rootView == null) {
                throw new Exception("rootView is null");
            }

            // 3. 核心区域
            videoContainer.nativeVideoContainer = (FrameLayout) rootView.findViewById(R.id.native_video_container);

            // 4. 辅助组件
            videoContainer.volumeIcon = (ImageView) rootView.findViewById(R.id.ic_volume);

            // 5. Disclaimer
            videoContainer.disclaimerMenu = rootView.findViewById(R.id.disclaimerMenu);
            videoContainer.disclaimerLayout = (DisclaimerView) rootView.findViewById(R.id.disclaimerLayout);

            // Hands the possibly null clickable-view list from the flow context over to the
            // container.
            videoContainer.clickableViews = baseConfig.clickableViews;

        } catch (Exception e) {
             VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [NativeVideoContainer] initViews Failed: ", e));
             // Rethrown after logging so the caller still sees that initialization failed.
             throw e;
        }
    }
}
