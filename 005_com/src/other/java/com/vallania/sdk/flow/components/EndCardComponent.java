/*
 * Decides how to show an end card after an ad, choosing between a web view and a native image
 * view. startComponent reads the ad from the shared ComponentContext. With no companion it goes
 * straight to routeByImageUrl; otherwise it asks the executor for a web view. In the reply
 * callback it routes to "endcard1_webview" when the web view is ready, or destroys it and falls
 * back to routeByImageUrl. routeByImageUrl always targets "endcard2_display", moving to a
 * background task only for a non-GIF image address. The two public fields are set by
 * startComponent and read later by routeByImageUrl and its task, so startComponent must run first.
 */
package com.vallania.sdk.flow.components;

import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.AdWebViewHost;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.FlowModel;
import com.vallania.sdk.track.TrackHelper;

import java.util.Locale;

import org.json.JSONObject;

@SceneComponent("endcard1_display")
public class EndCardComponent extends BaseComponent {

    /**
     * Set from the context's "show_ad" entry; routeByImageUrl returns without routing while it is
     * null.
     */
    public AdResponse adResponse;
    /**
     * Kept so the fallback route, which may run later from a callback or a background task, can
     * still reach the context.
     */
    public ComponentContext componentContext;

    // 有 Companion 时先尝试获取 WebView，否则按图片地址路由
    @Override
    public final void startComponent(ComponentContext context, ComponentExecutor executor, JSONObject config) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] start (Router)");
            this.config = config;

            // A null context is reported as a failure before anything is stored, so the fields
            // keep whatever value they had.
            if (context == null) {
                notifyResult(executor, false,
                        ComponentError.createCustomInternalMsg(ComponentError.COMPONENT_CONTEXT_IS_NULL, "ComponentContext is null"), context);
                return;
            }
            this.componentContext = context;

            // If "show_ad" holds another type, the cast throws into the outer catch and is
            // reported as an internal error.
            adResponse = (AdResponse) context.get("show_ad");
            if (adResponse == null) {
                notifyResult(executor, false,
                        ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_AD_INVALID, "AdResponse is null"), context);
                return;
            }

            VideoResponse videoResponse = adResponse.getVideoResponse();
            // A missing video response is treated the same as a missing companion.
            Companion companion = videoResponse == null ? null : videoResponse.getCompanion();

            if (companion == null) {
               routeByImageUrl();
            }else  {
                // 尝试获取WebView
                FlowModel getWebViewMsg = new FlowModel();
                getWebViewMsg.action = "get_web_view";
                // The same config object is passed to destroyWebView later to name the web view to
                // release.
                getWebViewMsg.data.put("config", config);
                // The second argument is what the executor returned for the request; its type and
                // readiness decide between the web view route and the image fallback.
                getWebViewMsg.callback = (source, webViewO) -> {
                    try {
                        if (webViewO instanceof AdWebViewHost) {
                            boolean isLoadSuccess = false;
                            AdWebViewHost webView = (AdWebViewHost) webViewO;
                            if (webView.isReady()) {
                                // 【场景一】WebView准备成功，直接路由到WebView组件
                                isLoadSuccess = true;
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] Routing to EndCardBannerComponent (WebView)");
                                if (context != null) {
                                    context.routeTo("endcard1_webview");
                                }

                            } else if (!webView.isShowing()) {
                                // 【场景二】WebView准备失败，且不处于显示状态
                                long loadStartTime = (long) context.get("web_view_load_start_time");
                                TrackHelper.trackEndcardLoadFailed(companion, "time out", loadStartTime, componentContext);
                            }

                            // Only the ready case returns here; every other AdWebViewHost case
                            // destroys the web view and then falls through to the image route.
                            if (!isLoadSuccess) {
                                // 销毁WebView
                                destroyWebView(executor, config);
                            } else {
                                return;
                            }
                        }

                        // 【场景三】WebView未准备成功、对象为空或类型不符，统一按图片路由
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] Routing to EndCardNativeComponent (Native View)");
                        routeByImageUrl();

                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "[EndCardComponent] resultCallback failed :" + e);
                    }

                };
                executor.execute(getWebViewMsg);
            }

            // Success is reported once the route or the web view request has been issued, without
            // depending on the callback's outcome.
            notifyResult(executor, true, null, context);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to route endcard", e);
            // Asks for the web view to be released even if the failure happened before one was
            // requested; destroyWebView sends nothing when config is null.
            destroyWebView(executor, config);
            notifyResult(executor, false,
                    ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "Failed to route endcard " + e.getMessage()), context);
        }

    }

    public final void routeByImageUrl(){
        try {
            if (componentContext == null) {
                return;
            }

            if (adResponse == null) {
                return;
            }

            // 判断是否是GIF
            Boolean hasGifImage = false;
            String imageUrl = "";
            JSONObject jsonObject = adResponse.getJsonBody();
            if (jsonObject != null) {
                if (jsonObject.has("image_url")) {
                    imageUrl = jsonObject.optString("image_url");
                }
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                try {
                    Uri imageLastPathSegmentUri = Uri.parse(imageUrl);
                    String imageLastPathSegmentStr = imageLastPathSegmentUri.getLastPathSegment();
                    // Only the last path segment is checked, so a query string does not hide the
                    // extension. An address ending in /img/banner.GIF?v=2 gives the segment
                    // banner.GIF, lowercased to banner.gif, which counts as a GIF. Locale.US keeps
                    // the lowercasing independent of the device locale.
                    if (imageLastPathSegmentStr != null && imageLastPathSegmentStr.toLowerCase(Locale.US).endsWith(".gif")) {
                        hasGifImage = true;
                    }
                } catch (Exception ignore) {
                }
            }

            // 非 GIF 图片在子线程中路由；地址为空或为 GIF 时直接路由
            if (!TextUtils.isEmpty(imageUrl) && !hasGifImage) {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String routerName = "endcard2_display";
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] Routing to EndCardNativeComponent (Native View)");
                        try {
                            // componentContext is read when the task runs, not when it is queued.
                            componentContext.routeTo(routerName);
                        } catch (Exception e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "[EndCardComponent] imageUrlRouter failed :" + e);
                        }
                    }
                }, "EndCardComponent");
            } else {
                String routerName = "endcard2_display";
                try {
                    componentContext.routeTo(routerName);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "[EndCardComponent] imageUrlRouter failed :" + e);
                }

            }
        } catch (Exception e) {
            // Any failure is logged only; the caller gets no result from this method.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "[EndCardComponent] imageUrlRouter failed :" + e);
        }
    }

    /**
     * 通知销毁该配置对应的 WebView。
     */
    public static void destroyWebView(IComponent.ComponentCallback callback, JSONObject config) {
        // With no callback or no config nothing is sent, so the web view stays alive.
        if (callback == null) {
            return;
        }
        if (config == null) {
            return;
        }
        try {
            FlowModel destroyMsg = new FlowModel();
            destroyMsg.action = "destroy_web_view";
            destroyMsg.data.put("config", config);
            callback.execute(destroyMsg);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "[EndCardComponent] destroyWebView failed :" + e);
        }
    }

}
