/*
 * Routes the end card scene to a WebView, native or display end card. execute reads show_ad from
 * the context. With companion data it emits a get_web_view event whose progress callback later
 * calls routeAfterWebView; otherwise it goes straight to routeByImageType. routeAfterWebView
 * dispatches endcard1_webview for a ready controller and otherwise falls back to routeByImageType.
 * routeByImageType sends GIF or missing images to endcard2_display and hands other images to a
 * background cache check.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.executor.MainThreadCallback;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.AdViewController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.track.TrackHelper;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 子组件: 智能路由分发器 (Router)
 * 根据广告形式，判断是原生 View 结算页 还是 Web View 结算页，并发出对应的事件
 */
@SceneComponent("endcard1_display")
public class EndCardComponent extends BaseComponent {

    /**
     * Kept on the instance because routing continues after start returns. The delayed dispatch in
     * EndCardDispatchTask reads context from here.
     */
    public com.vallania.sdk.base.network.AdResponse adResponse;
    /**
     * Read by routeByImageType and EndCardDispatchTask; the dispatch task does nothing while it is
     * null.
     */
    public ComponentContext context;

    /**
     * The router reports success as soon as routing has started. The chosen end card is dispatched
     * through the context afterwards, from the progress callback or from the main thread.
     */
    @Override
    public final void execute(final ComponentContext context, final MainThreadCallback callback, JSONObject config) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] start (Router)");
            this.sceneParams = config;
            this.context = context;

            adResponse = (AdResponse) context.get("show_ad");
            // Without show_ad there is nothing to route, so it fails with SHOW_FAILED_AD_INVALID
            // and sends no event.
            if (adResponse == null) {
                handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_AD_INVALID, "AdResponse is null"), context);
                return;
            }

            VideoResponse videoResponse = adResponse.getVideoResponse();
            // A video response without a companion, or no video response at all, both take the
            // native branch.
            Companion companion = videoResponse == null ? null : videoResponse.getCompanion();
            if (companion != null) {
                ComponentIntermediateState state = new ComponentIntermediateState();
                state.type = "get_web_view";
                state.extras.put("config", config);

                // 拿到 WebView 实例后，回调执行下面的路由逻辑
                state.progress = (type1, data) -> routeAfterWebView(context, companion, callback, config, type1, data);
                callback.onEvent(state);
            } else {
                // 如果没有 Companion 数据，直接去 Native 分支
                routeByImageType();
            }

            // 告诉主引擎，路由组件本身走完了
            handleResult(callback, true, null, context);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to route endcard", e);
            // 异常时立即发送销毁 WebView 的事件
            if (callback != null && config != null) {
                ComponentIntermediateState destroyState = new ComponentIntermediateState();
                destroyState.type = "destroy_web_view";
                destroyState.extras.put("config", config);
                callback.onEvent(destroyState);
            }

            handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "Failed to route endcard " + e.getMessage()), context);
        }
    }

    /**
     * 根据图片类型及缓存情况选择结算页
     */
    public final void routeByImageType() {
        // Nothing is dispatched until execute has stored both context and adResponse. A missing or
        // empty image_url goes to endcard2_display. A URL like .../banner.GIF?x=1 also goes there,
        // because only the last path segment is checked, in lower case and without the query. A
        // URL like .../photo.png is handed to EndCardCacheCheckTask.
        if (context != null && adResponse != null) {
            String imageUrl = "";
            JSONObject json = adResponse.getJsonBody();
            if (json != null && json.has("image_url")) {
                imageUrl = json.optString("image_url");
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                boolean isGif = false;
                try {
                    if (imageUrl != null) {
                        Uri uri = Uri.parse(imageUrl);
                        String lastSegment = uri.getLastPathSegment();
                        if (lastSegment != null && lastSegment.toLowerCase(Locale.US).endsWith(".gif")) {
                            isGif = true;
                        }
                    }
                } catch (Exception ignored) {
                }
                if (isGif) {
                    context.dispatch("endcard2_display");
                    return;
                }
            } else {
                context.dispatch("endcard2_display");
                return;
            }

            // EndCardCacheCheckTask checks the file cache off the calling thread and posts the
            // resulting dispatch back to the main thread.
            ExecutorManager.executeLight(new EndCardCacheCheckTask(this, imageUrl), "EndCardComponent");
        }
    }

    /**
     * 根据WebView获取到之后是否为Valid类型，继续执行路由逻辑
     */
    public final void routeAfterWebView(final ComponentContext context, Companion companion, final IComponent.ComponentCallback callback, JSONObject config, String type, Object data) {
        // Only a ready AdViewController leads to endcard1_webview. A controller that is not ready,
        // or data of any other type, falls through to the native routing below.
        if (data instanceof AdViewController) {
            AdViewController controller = (AdViewController) data;
            if (controller.isReady()) {
                // ValidWebView 拿到并预载好了，直接走 Web View 路线
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] Routing to EndCardBannerComponent (WebView)");
                context.dispatch("endcard1_webview");
                return;
            } else {
                // A load failure with reason time out is tracked only when the controller is not
                // expanded, using web_view_load_start_time from the context as the start.
                if (!controller.isExpanded()) {
                    long webViewLoadStartTime = ((Long) context.get("web_view_load_start_time")).longValue();
                    TrackHelper.trackEndcardLoadFailed(companion, "time out", webViewLoadStartTime, this.context);
                }

                // 失败则立即发送销毁事件
                if (callback != null && config != null) {
                    ComponentIntermediateState destroyState = new ComponentIntermediateState();
                    destroyState.type = "destroy_web_view";
                    destroyState.extras.put("config", config);
                    callback.onEvent(destroyState);
                }
            }
        }
        // Reached both for a controller that is not ready and for non-controller data, after the
        // destroy event when one was sent.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] Routing to EndCardNativeComponent (Native View)");
        routeByImageType();
    }
}
