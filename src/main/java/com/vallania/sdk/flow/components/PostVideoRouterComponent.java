/*
 * Chooses which post-video end card scene to show for a video ad. When the video response has a
 * Companion, it asks the host for a web view with a get_web_view EventMessage. The callback
 * navigates to vast_companion if that view is attached; otherwise it tracks a timeout when the
 * view was not expanded, requests destruction of the web view and falls back to image routing.
 * routeImageUrl weighs the companion static image, a supported endcard1 template and the
 * response's image_url, skipping GIFs. It then either navigates to endcard2_display or hands the
 * cache checks to RouteDecisionTask, which shares the context field.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.executor.MainThreadCallback;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.common.view.AdViewHost;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.endcard.template.SupportedEndCardTemplates;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.EventMessage;
import com.vallania.sdk.track.TrackHelper;

import org.json.JSONObject;

/**
 * 视频后场景统一路由策略
 * 统一处理网页查找逻辑，根据 Companion 资源情况分发到具体场景。
 *
 * 调用路径:
 * [PostVideoRouterComponent]
 *    |--> 尝试获取/加载网页
 *    |    |-- (成功) --> [VastCompanionComponent] (网页可用)
 *    |    |-- (失败/超时) --> 图片路由: [VastCompanionComponent] / [End Card 1] / [End Card 2]
 */
@SceneComponent("post_video_router")
public class PostVideoRouterComponent extends BaseComponent {

    /**
     * Read by RouteDecisionTask and NavigateTask when they run, so it must be set before
     * routeImageUrl is called; routeImageUrl returns early while it is null.
     */
    public ComponentContext context;
    /**
     * Taken from the show_ad context entry. routeImageUrl reads the companion and end card data
     * from it again.
     */
    public AdResponse adResponse;

    @Override
    public final void execute(ComponentContext context, MainThreadCallback executor, JSONObject managerConfig) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PostVideoRouterComponent] start (Router)" );
            this.sceneParams = managerConfig;
            
            // finish receives the null context here, and no navigation is attempted.
            if (context == null) {
                finish(executor, false, ComponentError.createCustomInternalMsg(ComponentError.COMPONENT_CONTEXT_IS_NULL, "ComponentContext is null"), context);
                return;
            }
            this.context = context;
            this.adResponse = (AdResponse) context.get("show_ad");
            if (adResponse == null) {
                finish(executor, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_AD_INVALID, "AdResponse is null"), context);
                return;
            }

            // 提取 Companion
            // get Companion
            Companion companion = adResponse.getVideoResponse() != null ?
                    adResponse.getVideoResponse().getCompanion() : null;

            // A companion means a web end card may exist, so the host is asked for it first;
            // without one, routing goes straight to the image checks.
            if (null != companion) {
                // dispatch event to get web view
                EventMessage message = new EventMessage();
                message.type = "get_web_view";
                message.params.put("config", managerConfig);
                // Receives the host's answer. Anything that is not an AdViewHost, including null,
                // falls through to image routing without a destroy request.
                message.callback = (sender, o) -> {
                    try {
                        if (o instanceof AdViewHost) {
                            AdViewHost webView = (AdViewHost) o;
                            // An attached web view wins. companion_type 1 marks this web view
                            // case, as distinct from 2, which RouteDecisionTask sets for a cached
                            // companion image.
                            if (webView.isAttached()) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PostVideoRouterComponent] Routing to VastCompanionComponent (WebView)");
                                // 统一 Key 为 int 1
                                // unified Key to int 1
                                if (context != null) {
                                    context.put("companion_type", Integer.valueOf(1));
                                    context.navigate("vast_companion");
                                }
                                return;
                            }
                            // 判断是否真的超时
                            // determine real time out
                            if (!webView.isExpanded()) {
                                Long servedTs = (Long) context.get("web_view_load_start_time");
                                TrackHelper.trackEndcardLoadFailed(companion, "time out", servedTs.longValue(), this.context);
                            }
                            // The unused web view is torn down before falling back to image
                            // routing.
                            destroyWebView(executor, managerConfig);
                        }
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PostVideoRouterComponent] Routing to EndCard1DisplayComponent (Native View)");
                        routeImageUrl(); // EndCard1 (不可用/超时)
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, BannerLogFormatter.format("[PostVideoRouterComponent] resultCallback failed :",e));
                    }
                };
                // Only the dispatch happens here; navigation for the companion case is left to the
                // callback.
                executor.dispatch(message);
            }else {
                routeImageUrl(); // EndCard1 (不可用/超时)
            }
            // Success is reported after either branch, whichever scene the callback or
            // routeImageUrl ends up picking.
            finish(executor, true, null, context);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to route endcard", e);
            // The failure path also sends a destroy request for any web view asked for above;
            // destroyWebView does nothing when executor or config is null.
            destroyWebView(executor, managerConfig);
            finish(executor, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR,"Failed to route endcard "+e.getMessage()), context);
        }
    }

    /**
     * Sends nothing when the callback or config is null, and logs dispatch exceptions instead of
     * throwing, so it can be called from a catch block without raising a second failure.
     */
    public static void destroyWebView(IComponent.ComponentCallback callback, JSONObject config) {
        // destroy web view
        // 销毁网页视图
        if (null != callback && null != config) {
            try {
                EventMessage message = new EventMessage();
                message.type = "destroy_web_view";
                message.params.put("config", config);
                callback.dispatch(message);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, BannerLogFormatter.format("[PostVideoRouterComponent] destroyWebView failed :", e));
            }
        }
    }

    /**
     * Works from the context and adResponse fields rather than from parameters, so execute must
     * have set both; if either is missing it returns without navigating.
     */
    public final void routeImageUrl() {
        try {
            if (context == null) {
                return;
            }
            if (adResponse == null) {
                return;
            }

            Companion companion = adResponse.getVideoResponse() != null ? adResponse.getVideoResponse().getCompanion() : null;
            // A missing companion and a missing static resource both become the empty string, so
            // the emptiness checks below treat them the same.
            String companionUrl = (companion != null && companion.getStaticResource() != null) ? companion.getStaticResource() : "";

            JSONObject json = com.vallania.sdk.base.network.bean.AdJsonBody.toJsonObject(adResponse.getJsonBody());
            String endcard1ImageUrl = (json != null && json.has("image_url")) ? json.optString("image_url") : "";
            // GIF URLs are excluded from both image candidates. For example, a companion whose
            // static resource is a GIF counts as having no companion image.
            boolean isCompanion = !TextUtils.isEmpty(companionUrl) && !FileUtils.isGifUrl(companionUrl);
            boolean isImageUrl =  !TextUtils.isEmpty(endcard1ImageUrl) && !FileUtils.isGifUrl(endcard1ImageUrl);
            boolean isEndcard1ImageUrl;
            //检查 TemplateData 是否为支持的模板
            // Check whether TemplateData is a supported template.
            TemplateData templateData =adResponse.getTemplateData();
            // The template check runs only when template data is present, but it tests the id from
            // getEndcard1Id, not a value read from TemplateData.
            if (templateData != null) {
                int templateId = adResponse.getEndcard1Id();
                isEndcard1ImageUrl = SupportedEndCardTemplates.IDS.contains(templateId);
            } else {
                isEndcard1ImageUrl = false;
            }
            // 优先级一：Companion 的静态资源，不为空且不为 GIF (gif不显示)
            // Priority 1: Companion static resource, not empty and not GIF (gif not displayed)
            // 优先级二：endcard1 模板 ID 为支持的模板
            // Priority 2: endcard1 template ID is a supported template
            // 优先级三：从 adResponse 中获取 image_url，不为空且不为 GIF (gif不显示)
            // Priority 3: Get image_url from adResponse, not empty and not GIF (gif not displayed)
            // 如果都不存在，跳转到 EndCard2DisplayComponent
            // If none exist, jump to EndCard2DisplayComponent
            if (!isCompanion && !isEndcard1ImageUrl &&!isImageUrl) {
                // 优先级四：end card 2
                // Priority 4: end card 2
                context.navigate("endcard2_display");

            }else {
                //非阻塞检查图片和资源是否可用
                String finalCompanionUrl = companionUrl;
                String finalEndcard1ImageUrl = endcard1ImageUrl;
                // Any true flag hands the final choice to RouteDecisionTask, because some
                // candidates need a file cache check. By argument position, the task's hasImageUrl
                // receives the supported-template result and its hasEndcard1Template receives the
                // image_url result.
                TaskExecutor.execute(new RouteDecisionTask(this,
                        isCompanion, finalCompanionUrl,
                        isEndcard1ImageUrl, isImageUrl,finalEndcard1ImageUrl
                ), "PostVideoRouterComponent");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, BannerLogFormatter.format("[PostVideoRouterComponent] imageUrlRouter failed :", e));
        }
    }
}
