/*
 * Sets up a native video ad container. canHandle accepts any NativeVideoContainer. initViews first
 * builds a config whose only content is the clickable views taken from the component context. It
 * then inflates the native video layout with the application context and stores the root view,
 * child views and clickable views on the container.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.NativeContainerInitConfig;
import com.vallania.sdk.flow.components.video.NativeVideoContainer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.util.List;

import lombok.SneakyThrows;

/**
 * 原生视频播放策略
 * 
 * 处理原生视频广告的初始化
 */
public final class NativeVideoStrategy implements AdContainerStrategy {
    
    public final AdResponse adResponse;
    /**
     * May be null, in which case the config gets no clickable views.
     */
    public final ComponentContext context;
    
    public NativeVideoStrategy(AdResponse adResponse, ComponentContext context) {
        this.adResponse = adResponse;
        this.context = context;
    }
    
    /**
     * Unlike initViews, this checks only the container type and accepts it even when the response
     * is null.
     */
    @Override
    public final boolean canHandle(IAdContainer container) {
        return container instanceof NativeVideoContainer;
    }
    
    /**
     * SneakyThrows lets the checked exceptions below escape undeclared; a null response or config
     * stops the method before any view is inflated.
     */
    @Override
    @SneakyThrows
    public final void initViews(IAdContainer container) {
        if (!(container instanceof NativeVideoContainer)) {
            throw new IllegalArgumentException("Container must be NativeVideoContainer");
        }

        if (adResponse == null) {
            throw new Exception("adResponse is null, cannot initialize container");
        }

        NativeContainerInitConfig initConfigData = initConfigData();
        NativeVideoContainer nativeContainer = (NativeVideoContainer) container;
        if (initConfigData == null) {
            throw new Exception("NativeVideoContainerInitConfig is null");
        }

        try {
            Context appContext = AppContextHolder.getInstance().getContext();
            if (appContext == null) {
                throw new Exception("context is null");
            }
            // Inflated with the application context and no parent; this method never adds the view
            // to any layout.
            View rootView = LayoutInflater.from(appContext)
                    .inflate(R.layout.zm_native_video_layout, null, false);
            nativeContainer.adView = rootView;
            if (rootView == null) {
                throw new Exception("rootView is null");
            }
            // All lookups run on the new root view, and a missing id leaves the matching field
            // null.
            nativeContainer.container = (FrameLayout) rootView.findViewById(R.id.native_video_container);
            nativeContainer.volumeButton = (ImageView) nativeContainer.adView.findViewById(R.id.ic_volume);
            nativeContainer.disclaimerMenu = nativeContainer.adView.findViewById(R.id.disclaimerMenu);
            nativeContainer.disclaimer = (DisclaimerView) nativeContainer.adView.findViewById(R.id.disclaimerLayout);
            // May be null when the context supplied no list.
            nativeContainer.clickViews = initConfigData.clickViews;
        } catch (Exception e) {
            // The failure is logged and then rethrown, so the caller still sees it.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.append("    >> [NativeVideoContainer] initViews Failed: ", e));
            throw e;
        }
    }

    private NativeContainerInitConfig initConfigData() {
        NativeContainerInitConfig initConfig;
        try {
            // 获取View
            List clickViews = null;
            if (context != null) {
                // Only a value that is a List is used. Anything else, including a missing key,
                // leaves the clickable views null, and the list's elements are not checked at this
                // point.
                Object clickViewsRaw = this.context.get("native_clickable_views");
                if (clickViewsRaw instanceof List) {
                    try {
                        //noinspection unchecked
                        clickViews = (List<View>) clickViewsRaw;
                    } catch (ClassCastException ignored) {
                        // 忽略
                    }
                }
            }

            // 创建 CTA 区域配置
            NativeContainerInitConfig.Builder builder = new NativeContainerInitConfig.Builder();
            builder.clickViews = clickViews;
            initConfig = new NativeContainerInitConfig(builder);
        } catch (Exception e) {
            // Any exception while building the config makes this return null, which initViews
            // turns into an error.
            return null;
        }
        return initConfig;
    }
}
