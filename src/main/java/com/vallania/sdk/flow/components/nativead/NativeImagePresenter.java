/*
 * Builds and drives the native image ad view. The constructor reads the host's media view and
 * clickable views from the context, inflates the image layout into the container, wires click
 * handling and binds the disclaimer. It throws if the app context or the layout is unavailable.
 * startLoading then reports visibility, downloads the first image into the image view, posts
 * banner_show, starts the OM session on the root view and tracks the load. sendAdClick records the
 * click start time that later click tracking measures from.
 */
package com.vallania.sdk.flow.components.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdTypeSettingHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdDisclosure;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.callback.IconLoadRequest;
import com.vallania.sdk.flow.components.NativeContainerInitConfig;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.helper.DisclaimerHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.EventMessage;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * 原生图片广告展示层。
 * 负责具体的展示逻辑、加载图片、以及协调 {@link NativeImageContainer}（视图）与 {@link AdResponse}（数据）之间的交互。
 */
public final class NativeImagePresenter {

    /** 广告上下文信息，用于读取运行时数据并分发事件。 */
    public final ComponentContext adContext;

    /** 广告加载返回的数据实体。 */
    public final AdResponse adResponse;

    /**
     * The view container this presenter fills; the constructor assigns its root, image, menu,
     * disclaimer and clickable views.
     */
    public final NativeImageContainer container;

    /** SDK 事件分发执行器。 */
    public final MainThreadCallback executor;

    /**
     * 随事件消息一起下发的配置数据。
     */
    public final JSONObject config;

    /**
     * Wall-clock milliseconds of the most recent click, set by sendAdClick. ClickHandleCallback
     * copies it into the tracking callback. It stays zero until the first click.
     */
    public long clickStartTime;

    /** The host's MediaView, read from "native_media_view" when this presenter is built. */
    public MediaView mediaView;

    /** The host's clickable views ("native_clickable_views"), also handed to the container. */
    public List clickViews;

    /**
     * SneakyThrows lets the constructor throw the checked Exception for a missing app context or
     * layout without declaring it.
     */
    @SneakyThrows
    public NativeImagePresenter(
            NativeImageContainer mWmBannerAdContainer,
            ComponentContext adContext,
            AdResponse adResponse, MainThreadCallback executor,
            JSONObject config) {
        this.container = mWmBannerAdContainer;
        this.adContext =  adContext;
        this.adResponse = adResponse;
        this.executor = executor;
        this.config = config;
        // The media view check needs both the context and the response. With a null context the
        // media view stays null and no exception is thrown, even when a disclaimer exists.
        if (adContext != null && adResponse != null) {
            // A value under this key that is not a MediaView makes the cast throw
            // ClassCastException out of the constructor.
            mediaView =
                    (MediaView) adContext.get("native_media_view");
            AdDisclosure disclaimer = adResponse.getDisclaimer();
            // A disclaimer requires a MediaView in the context. Without one,
            // MissingMediaViewException is thrown before any view is inflated.
            if (mediaView == null && disclaimer != null) {
                throw new MissingMediaViewException();
            }
        }
        List clickableViews = null;
        if (adContext != null) {
            Object listObj = adContext.get("native_clickable_views");
            // Anything under the key that is not a List is ignored, and the container then gets
            // null clickable views.
            if (listObj instanceof List) {
                try {
                    clickableViews = (List) listObj;
                } catch (ClassCastException ignored) {}
            }
        }
        NativeContainerInitConfig.Builder builder = new NativeContainerInitConfig.Builder();
        builder.clickableViews = clickableViews;
        NativeContainerInitConfig initConfig = new NativeContainerInitConfig(builder);
        // 创建根容器视图
        Context context = AppContextHolder.getInstance().getContext();
        // Inflation uses the application context from AppContextHolder and no parent, so the root
        // view is not attached anywhere here.
        if (context != null) {
            View rootView = LayoutInflater.from(context).inflate(
                    R.layout.zm_native_image_layout,
                    null,
                    false
            );
            // rootView is assigned before the null check, so a failed inflate leaves the
            // container's rootView null when the exception is thrown.
            this.container.rootView = rootView;
            if (rootView != null) {
                // 初始化各个 View
                this.container.imageView = rootView.findViewById(R.id.native_image_container);
                this.container.adView = rootView.findViewById(R.id.disclaimerMenu);
                this.container.disclaimerView = rootView.findViewById(R.id.disclaimerLayout);
                this.container.clickViews = this.clickViews = initConfig.clickableViews;

                // 初始化点击事件处理
                try {
                    // A click wiring failure is logged and construction continues, so the ad can
                    // still display without click handling.
                    this.container.setupClickListeners(this);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            BannerLogFormatter.format("    >> [NativeImagePresenter] setupClickListeners Failed: ", e));
                }

                // The disclaimer is bound last because it needs the inflated root view and the
                // container's disclaimer views found above.
                new DisclaimerHelper().bindDisclaimer(adResponse, this.container.rootView, this.container);

            } else {
                throw new Exception("rootView is null");
            }
        } else {
            throw new Exception("context is null");
        }
    }

    /**
     * 开始执行广告的展示与资源加载逻辑。
     * 该方法会上报可见性指标、加载主图资源、发送展示事件、启动 OM 采集会话并上报广告加载。
     */
    @SneakyThrows
    public final void startLoading() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeImagePresenter] start loading");
        // A null response or native response is thrown through SneakyThrows before anything is
        // reported or loaded.
        if (this.adResponse != null) {
            if (this.adResponse.getNativeResponse() != null) {
                // 上报可见性指标
                try {
                    // duration is elapsedRealtime minus the stored loadStartTime; for example,
                    // 5000 stored and 5800 now reports 800. With a null context the start is 0, so
                    // the whole uptime is reported. A missing key fails the unboxing, which the
                    // catch logs, and only view_visible is skipped.
                    long loadStartTime = 0L;
                    if (this.adContext != null) {
                        loadStartTime = (long) this.adContext.get("loadStartTime");
                    }
                    double visibilityThreshold = AdTypeSettingHolder.instance.getNativeSetting().visibilityThreshold;
                    EventTracker.getInstance().track(new TrackEventData(this.adContext,
                            "view_visible")
                            .put("duration",
                                    SystemClock.elapsedRealtime() - loadStartTime)
                            .putExtra("visibility_threshold",
                                    visibilityThreshold));
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            BannerLogFormatter.format("    >> [NativeImagePresenter] tracVisibleMetrics Failed: ", e));
                }
                // Only the first image URL is requested; any further URLs are not shown in this
                // view.
                if (this.adResponse.getNativeResponse().getImageUrls() != null
                        && this.adResponse.getNativeResponse().getImageUrls().length > 0) {
                    String bitmapUrl = this.adResponse.getNativeResponse().getImageUrls()[0];
                    // 加载主要展示的图片
                    Map<String, Object> params = new HashMap<>();
                    params.put("file_url", bitmapUrl);
                    ApiCallConfig downloadConfig = new ApiCallConfig(
                            "@{Storage.downloadFile()}", true);
                    downloadConfig.params = params;

                    // The download is skipped without a context or image view, but the show event
                    // below is still sent.
                    if (this.adContext != null &&
                            this.container.imageView != null) {
                        IconLoadRequest callback =
                                new IconLoadRequest(
                                        this.container.imageView.getContext(),
                                        this.container.imageView
                                );
                        ApiRegistry.instance.call(downloadConfig, this.adContext, callback);
                    }
                }
                // 发送展示事件
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeImagePresenter] callback banner_show!");
                // banner_show is posted whether or not an image was requested.
                FlowExecutor flowExecutor = this.executor;
                EventMessage eventMessage = new EventMessage();
                eventMessage.name = "banner_show";
                eventMessage.params.put("config", this.config);
                flowExecutor.execute(eventMessage);
                // 开始 OM 追踪
                OmsdkUtils.startSession(this.adContext, this.container.rootView);
                TrackingApiProvider.track(this.adContext,"trackAdLoad");
            } else {
                throw new Exception("nativeResponse is null");
            }
        } else {
            throw new Exception("adResponse is null");
        }

    }

    /**
     * Dispatches adClick to the flow manager when one is present, then stamps clickStartTime and
     * reports click_start. A null adContext throws on the first line; the error is only logged and
     * clickStartTime keeps its old value.
     */
    public final void sendAdClick() {
        try {
            AdFlowManager flowEventDispatcher = this.adContext.componentHolder;
            if (flowEventDispatcher != null) {
                flowEventDispatcher.dispatch("adClick", null);
            }
            this.clickStartTime = System.currentTimeMillis();
            EventTracker.getInstance().track(new TrackEventData(this.adContext, "click_start")
                    .put("click_start_time", Long.valueOf(this.clickStartTime)));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [NativeImagePresenter] Failed send ad click: ", e));
        }
    }

    /** What NativeImageComponent calls once the view is attached: the 2.0.7 name of startLoading. */
    public final void render() {
        startLoading();
    }

    /** Reports the click start before the template click runs: the 2.0.7 name of sendAdClick. */
    public final void prepareClick() {
        sendAdClick();
    }

    /**
     * Performs the same checks as NativeClickDispatcher but hands the whole response to
     * AdViewHelper with a TemplateClickCallback. A missing response, native part or click-through
     * URL returns silently.
     */
    public final void callbackAdClick() {
        if (adResponse == null || adResponse.getNativeResponse() == null) return;
        if (TextUtils.isEmpty(adResponse.getNativeResponse().getClickThroughUrl())) return;

        String clickUrl = adResponse.getNativeResponse().getClickThroughUrl();
        try {
            AdViewHelper.handleAdClick(adResponse, null, new TemplateClickCallback(this, clickUrl));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [NativeImagePresenter] callbackAdClick Failed: ", e));
        }
    }
}
