/*
 * Prepares a NativeVideoContainer for playback. It inflates the native video layout with the
 * application context and stores the found child views and the click targets on the container's
 * fields. isSupported reports whether a container is of that type. initialize repeats that check
 * and also rejects a null response. buildConfig supplies the clickable views, which it reads from
 * the shared ComponentContext rather than from the response. Any failure while binding views is
 * logged and then rethrown unchanged through sneakyThrow, so callers see the original exception
 * type, even for checked exceptions.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.NativeContainerInitConfig;
import com.vallania.sdk.flow.components.video.NativeVideoContainer;
import com.vallania.sdk.flow.components.video.VideoContainer;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.List;

/**
 * Native Video 广告初始化策略
 * <p>
 * 负责将 AdResponse 数据填充到 NativeVideoContainer 的视图中。
 */
public final class NativeVideoInitStrategy implements VideoInitStrategy {
    
    /**
     * Response this strategy was built with. initialize refuses to run when it is null, although
     * buildConfig does not read it.
     */
    private final AdResponse adResponse;
    /**
     * Shared component context. It may be null, in which case no clickable views are passed on.
     */
    private final ComponentContext context;
    
    /**
     * 构造方法
     *
     * @param adResponse 广告响应数据
     * @param context 组件上下文（用于获取可点击视图）
     */
    public NativeVideoInitStrategy(
            AdResponse adResponse,
            ComponentContext context
    ) {
        this.adResponse = adResponse;
        this.context = context;
    }
    
    @Override
    public boolean isSupported(VideoContainer container) {
        // Native Video：检查容器类型
        return container instanceof NativeVideoContainer;
    }
    
    @Override
    public void initialize(VideoContainer container) {
        // 受检异常不在签名中声明，原样抛出
        try {
            // Checked first so that the later cast to NativeVideoContainer cannot fail.
            if (!(container instanceof NativeVideoContainer)) {
                throw new IllegalArgumentException("Container must be NativeVideoContainer");
            }
            if (adResponse == null) {
                throw new Exception("adResponse is null, cannot initialize container");
            }

            // buildConfig returns null only when reading the context throws, and that case is
            // turned into an exception below.
            NativeContainerInitConfig config = buildConfig(adResponse);
            NativeVideoContainer nativeContainer = (NativeVideoContainer) container;
            if (config == null) {
                throw new Exception("NativeVideoContainerInitConfig is null");
            }
            try {
                Context appContext = AppContextHolder.getInstance().getContext();
                if (appContext == null) {
                    throw new Exception("context is null");
                }
                // Inflated with no parent and attachToRoot false, so the view tree stands alone.
                // Placing it on screen happens outside this method.
                View view = LayoutInflater.from(appContext)
                        .inflate(R.layout.zm_native_video_layout, null, false);
                // rootView is assigned before the null check, so a failed inflation leaves the
                // container holding null rather than an earlier view.
                nativeContainer.rootView = view;
                if (view == null) {
                    throw new Exception("rootView is null");
                }
                nativeContainer.videoContainer = (FrameLayout) view.findViewById(R.id.native_video_container);
                nativeContainer.volumeIcon = (ImageView) nativeContainer.rootView.findViewById(R.id.ic_volume);
                nativeContainer.disclaimerMenu = nativeContainer.rootView.findViewById(R.id.disclaimerMenu);
                nativeContainer.disclaimerView = (DisclaimerView) nativeContainer.rootView.findViewById(R.id.disclaimerLayout);
                // This may be null when the context had no List under the key.
                nativeContainer.clickableViews = config.clickableViews;
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [NativeVideoContainer] initViews Failed: ", e));
                // Rethrown after logging so that the outer handler passes it up unchanged.
                throw e;
            }
        } catch (Throwable t) {
            // sneakyThrow lets checked exceptions leave a method that declares none. The throw
            // keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Builds the config only from the context entry under native_clickable_views, and the response
     * argument is unused. A value of any other type, or a null context, leaves clickableViews
     * null. A List is cast without checking that its elements are Views.
     */
    private NativeContainerInitConfig buildConfig(AdResponse ignoredAdResponse) {
        try {
            // 从 context 中读取 clickableViews
            List<View> clickableViews = null;
            if (context != null) {
                Object clickableViewsObj = context.get("native_clickable_views");
                if (clickableViewsObj instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<View> views = (List<View>) clickableViewsObj;
                    clickableViews = views;
                }
            }
            
            NativeContainerInitConfig.Builder builder = new NativeContainerInitConfig.Builder();
            builder.clickableViews = clickableViews;
            return new NativeContainerInitConfig(builder);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The generic cast is unchecked and erased, so at runtime the original throwable is thrown as
     * it is, whatever its checked status.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
