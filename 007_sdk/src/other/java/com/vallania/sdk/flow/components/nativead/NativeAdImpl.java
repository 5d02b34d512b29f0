/*
 * Implements the public native-ad interface over a server AdResponse. The getters read text and
 * image URLs from its native response and fall back to empty values. bindViews records the host's
 * container, media view and clickable views in the shared FlowContext and hands them to the
 * controller to start display. destroy tears everything down on a background executor. Two atomic
 * flags order the lifecycle: bindViews does nothing after destroy or on a second call, and destroy
 * runs its cleanup only the first time. Cleanup reads back the FlowContext keys that bindViews and
 * the display flow stored, then removes them.
 */
package com.vallania.sdk.flow.components.nativead;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.ads.nativead.AdImage;
import com.vallania.sdk.ads.nativead.MediaContent;
import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.ads.nativead.NativeAd;
import com.vallania.sdk.base.common.NativeAdController;
import com.vallania.sdk.base.common.executor.ExecutorHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.NativeResponse;
import com.vallania.sdk.flow.api.ClickHandlerApiProvider;
import com.vallania.sdk.flow.components.NativeBaseComponent;
import com.vallania.sdk.flow.components.helper.ViewVisibilityTracker2;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
* 原生广告实现类。
* 作为 {@link NativeAd} 接口的具体实现，负责管理原生广告的生命周期、数据绑定以及与 UI 容器的交互。
* 该类封装了底层的广告流上下文 (FlowContext)，并提供了安全的 UI 操作和资源释放逻辑。
*/
public final class NativeAdImpl implements NativeAd {

    /** 广告流程上下文，用于存储运行时状态和传递数据。 */
    public FlowContext context;

    /** 广告控制器，负责启动展示流程及回调错误。 */
    public NativeAdController controller;

    /** 原生广告的视图持有者，保存父容器、媒体视图与可点击视图的引用。 */
    public NativeViewHolder nativeViews;

    /** 媒体内容对象。 */
    public final NativeMediaContent mediaContent;

    /** 服务端返回的原始广告数据对象。 */
    public final AdResponse adResponse;

    /** 标记广告视图是否已绑定，防止重复调用 {@link #bindViews} 方法。使用原子布尔类型以保证线程安全。 */
    public final AtomicBoolean bindStarted = new AtomicBoolean();

    /** 标记广告是否已销毁，防止对已释放资源进行无效操作。使用原子布尔类型以保证线程安全。 */
    public final AtomicBoolean destroyed = new AtomicBoolean();

    /**
     * The media content is built once from the same response here, so getMediaContent returns this
     * one object for the life of the ad.
     */
    public NativeAdImpl(NativeAdController controller,FlowContext context, AdResponse adResponse) {
        this.controller = controller;
        this.context = context;
        this.adResponse = adResponse;
        this.mediaContent = new NativeMediaContent(adResponse);
    }

    /**
     * 安全地销毁 UI 相关的资源和监听器。
     * <p>该方法会从 FlowContext 中提取相关组件并尝试释放，包括原生组件、可见性追踪器等。
     * 同时会清空 Context 中存储的 UI 引用，以避免内存泄漏。</p>
     *
     * @param context 广告流程上下文。
     */
    public static void destroyUiSafe(FlowContext context) {
        // A null context does nothing; otherwise the stored component and tracker are released and
        // every UI key is removed.
        if (context == null) return;
        String type = null;
        try {
            Object baseObj = context.get("native_component");
            Object typeObj = context.get("native_destroy_type");
            if (typeObj instanceof String) {
                type = (String) typeObj;
            }
            // When no destroy type was stored, or it was not a String, or it was empty, the
            // component is destroyed with type "dev". For example, a context holding only
            // native_component destroys it as "dev".
            if (TextUtils.isEmpty(type)) {
                type = "dev";
            }
            if (baseObj instanceof NativeBaseComponent) {
                ((NativeBaseComponent) baseObj).destroy(type);
            }
            // The component key is removed whether or not it held a NativeBaseComponent, so a
            // second call finds nothing to destroy.
            context.remove("native_component");
            Object trackerObj = context.get("native_visible_tracker");
            if (trackerObj instanceof ViewVisibilityTracker2) {
                ((ViewVisibilityTracker2) trackerObj).stop();
            }
            context.remove("native_visible_tracker");
            // These keys match the ones bindViews writes, so removing them drops the context's
            // references to this ad and the host views.
            context.remove("native_ad");
            context.remove("native_clickable_views");
            context.remove("native_media_view");
            context.remove("native_destroy_type");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [NativeAdImpl] destroyUiSafe Failed: ", e));
        }
    }

    /**
     * 获取广告标题（Headline）。
     * @return 广告标题字符串，若无则返回空字符串。
     */
    @Override
    public String getHeadline() {
        // Each lookup calls getNativeResponse again. A missing response, a null title or any
        // exception yields an empty string, so callers never receive null.
        try {
            if (getNativeResponse() == null) {
                return "";
            }
            return getNativeResponse().getTitle() == null ? "" : getNativeResponse().getTitle();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取广告正文（Body）。
     * @return 广告描述数据字符串，若无则返回空字符串。
     */
    @Override
    public String getBody() {
        try {
            if (getNativeResponse() == null) {
                return "";
            }
            return getNativeResponse().getDescribeData() == null ? "" : getNativeResponse().getDescribeData();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取行动号召按钮文案（Call To Action）。
     * @return CTA 文本字符串，若无则返回空字符串。
     */
    @Override
    public String getCallToAction() {
        try {
            if (getNativeResponse() == null) {
                return "";
            }
            return getNativeResponse().getCtaText() == null ? "" : getNativeResponse().getCtaText();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取广告图标资源。
     * @return {@link AdImage} 对象，包含图标 URL 等信息。
     */
    @Override
    public AdImage getIcon() {
        // The URL stays empty when there is no native response or reading it throws, but it can be
        // null if the response holds none. An AdImage wrapper is returned in every case.
        String iconUrl = "";
        try {
            if (getNativeResponse() != null) {
                iconUrl = getNativeResponse().getIconUrl();
            }
        } catch (Exception e) {
            
        }
        return new NativeAdImageImpl(iconUrl);
    }

    /**
     * 获取广告主名称（Advertiser）。
     * @return 广告主字符串，若无则返回空字符串。
     */
    @Override
    public String getAdvertiser() {
        // The advertiser text comes from the response's sponsored data field and follows the same
        // empty-string fallback as the other getters.
        try {
            if (getNativeResponse() == null) {
                return "";
            }
            return getNativeResponse().getSponsoredData() == null ? "" : getNativeResponse().getSponsoredData();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取广告图片资源列表。
     * @return {@link AdImage} 对象列表。
     */
    @Override
    public List getImages() {
        // Builds a new list on each call, with one image wrapper per URL in server order. A null
        // response or null URL array gives an empty list, and an exception mid-loop returns the
        // entries added so far.
        List<AdImage> imageList = new ArrayList();
        try {
            if (getNativeResponse() == null) {
                return imageList;
            }
            if (getNativeResponse().getImageUrls() != null) {
                String[] imageUrls = getNativeResponse().getImageUrls();
                int count = imageUrls.length;
                for(int index = 0; index < count; ++index) {
                    String url = imageUrls[index];
                    imageList.add(new NativeAdImageImpl(url));
                }
            }
            return imageList;
        } catch (Exception e) {

        }
        return imageList;
    }

    /**
     * 获取媒体内容对象。
     * @return {@link MediaContent} 对象。
     */
    @Override
    public MediaContent getMediaContent() {
        return this.mediaContent;
    }

    /**
     * 将广告视图绑定到指定的 ViewGroup 容器中。
     * <p>该方法会初始化 {@link NativeViewHolder} 并启动广告的展示流程。只能调用一次。
     * 视频类原生广告必须提供 {@link MediaView}，否则回调错误。</p>
     *
     * @param ad 承载广告视图的父容器。
     * @param mediaView 用于显示媒体内容的 {@link MediaView} 控件。
     * @param clickableViews 可点击区域的视图列表（如标题、按钮等），可为空。
     */
    @Override
    public void bindViews(ViewGroup ad, MediaView mediaView, List clickableViews) {
        // Destroy takes precedence, so binding after destroy is ignored.
        if (this.destroyed.get()) {
            return;
        }
        // compareAndSet lets only the first caller past, even when two threads bind at once. A
        // bind that later fails the media view check still counts as started and cannot be
        // retried.
        if (!this.bindStarted.compareAndSet(false, true)) {
            return;
        }
        this.nativeViews = new NativeViewHolder(ad, mediaView, clickableViews);
        // Without a controller the view holder is stored, but no display starts and no keys are
        // written.
        if (null != this.controller) {
            FlowContext context = this.context;
            NativeViewHolder viewHolder = this.nativeViews;
            try {
                com.vallania.sdk.callbacks.AdEventCallback listener = this.controller.listener;
                String adType = (String) context.get("adType");
                // Only the ad type "native-video" requires a MediaView; other types may bind with
                // a null one.
                boolean isVideoNative = TextUtils.equals(adType, "native-video");
                if (isVideoNative && mediaView == null) {
                    // The error is reported only when a listener is attached, yet the bind returns
                    // in either case.
                    if (listener != null) {
                        ComponentError error = ComponentError.create(ComponentError.SHOW_FAILED_MISS_NATIVE_VIEW);
                        this.controller.onError(null, error);
                    }
                    return;
                }
                // These keys must be in the context before start runs, because the display flow
                // reads them; destroyUiSafe later removes them.
                context.put("native_media_view", mediaView);
                context.put("native_clickable_views", clickableViews);
                context.put("native_ad", this);
                this.controller.start(context, viewHolder);
            } catch (Exception e) {
                // A failing start is only logged, and bindStarted stays true, so the ad cannot be
                // bound again.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        BannerLogFormatter.format("    >> [NativeAdController] presenter start Failed: ", e));
            }
        }
    }

    /**
     * 处理 AdChoices 图标点击事件。
     * <p>当用户点击广告选择图标时调用。</p>
     */
    @Override
    public void handleAdChoiceClick() {
        // The response's default URL is opened through the click API provider, with a
        // ClickApiCallback receiving the outcome.
        ClickHandlerApiProvider.openDefaultUrl(adResponse,new ClickApiCallback());
    }

    /**
     * 销毁广告实例并释放所有资源。
     * <p>只会执行一次，清理操作交由执行器异步执行。</p>
     */
    @Override
    public void destroy() {
        // Only the first call does cleanup; later calls return without effect.
        if (this.destroyed.compareAndSet(false, true)) {
            // The context and holder are copied into locals before the fields are cleared. This
            // lets the background task tear down what bindViews set up even though this object
            // drops its references right after.
            FlowContext c = this.context;
            NativeViewHolder v = this.nativeViews;
            ExecutorHolder.instance.execute(() -> {
                destroyPresenter(c, v);
            });
            this.context = null;
            this.controller = null;
        }
    }

    /**
     * 获取 SDK 内部的原生响应对象。
     * @return {@link NativeResponse} 对象，若 adResponse 为空则返回 null。
     */
    public final NativeResponse getNativeResponse() {
        if (adResponse == null) {
            return null;
        } else {
            return adResponse.getNativeResponse();
        }
    }

    /**
     * 执行具体的资源清理逻辑。
     * <p>包括释放 OMSDK 会话、清理媒体内容回调、移除视图监听器等。</p>
     *
     * @param context 广告上下文。
     * @param viewHolder 视图持有者。
     */
    public final void destroyPresenter(FlowContext context, NativeViewHolder viewHolder) {
        try {
            // Teardown order is the OM session, then the media content listener, then the
            // context's UI objects, then the host view listeners. The whole body is one try, so
            // the first exception silently skips every later step.
            OmsdkUtils.destroySession(context);
            if (this.mediaContent != null) {
                this.mediaContent.holder.listener = null;
            }
            NativeAdImpl.destroyUiSafe(context);
            // Click and touch listeners are cleared on each non-null host clickable view. The
            // media view loses its click listener and, through a ViewGroup cast, all of its child
            // views.
            if (viewHolder != null) {
                if (viewHolder.clickableViews != null) {
                    for (View view : (List<View>) viewHolder.clickableViews) {
                        if (view != null) {
                            view.setOnClickListener(null);
                            view.setOnTouchListener(null);
                        }
                    }
                }
                if (viewHolder.mediaView != null) {
                    ((View) viewHolder.mediaView).setOnClickListener(null);
                    ((ViewGroup) viewHolder.mediaView).removeAllViews();
                }
            }
        } catch (Exception e) {

        }
    }
}
