/*
 * Decides which end-card scene runs after a video finishes, reading the ad from the shared
 * ComponentContext and starting scenes by id through the context's AdFlowManager. start checks for
 * an ec_list first; that chain is built asynchronously and routed from its current item. A
 * vast_companion head is tried first as a ready WebView, then as a cached static resource, and
 * otherwise the chain index is advanced. Without ec_list, a companion triggers a WebView request
 * whose callback chooses between the WebView scene and routeByImageUrl, which ranks a cached
 * companion, an endcard template, a cached image and finally endcard2_display. The context and
 * adResponse fields are set by start and read again by every later step, including posted
 * runnables, and companion_type is written into the context as 1 for a ready WebView and 2 for a
 * cached static resource.
 */
package com.vallania.sdk.flow.components;

import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.EndCardItem;
import com.vallania.sdk.base.network.bean.HtmlTemplate;
import com.vallania.sdk.flow.components.endcard.EndCardChain;
import com.vallania.sdk.flow.components.endcard.EndCardChainBuilder;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateHelper;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateIds;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateLayer;
import com.vallania.sdk.flow.components.helper.ActivityFinishHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.track.TrackHelper;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import org.json.JSONObject;

/**
 * 视频播完后的入口路由：
 * 根据广告数据，将流程分发到 ec_list 链、Companion (WebView / 静态资源) 或 Endcard1 / Endcard2 组件。
 */
@SceneComponent("post_video_router")
public class PostVideoRouterComponent extends BaseComponent {

    /**
     * Set by start only once it is non-null. routeByImageUrl returns without routing while it is
     * null, and each posted runnable reads it again when it runs, so a scene is skipped if the
     * field is null by then.
     */
    public ComponentContext context;
    /**
     * Ad read from the context key show_ad in start. routeByImageUrl and the companion lookups
     * read this field rather than the context, so start must set it before any of them run.
     */
    public AdResponse adResponse;

    /**
     * For ec_list ads the result comes from routeEcChain or from routeByEcList's fallback, so this
     * method returns without calling notifyResult. On the legacy path, success is reported as soon
     * as the WebView request or routeByImageUrl returns, before the scene choice in
     * onResultCallback is known. Any throwable destroys the WebView tied to config and reports an
     * internal error.
     */
    @Override
    public final void start(ComponentContext context, MainThreadCallback callback, JSONObject config) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PostVideoRouterComponent] start (Router)");
            
            // Stored before the null check, so the scene config is kept even when the component
            // fails at once.
            this.sceneParams = config;

            // A null context fails with COMPONENT_CONTEXT_IS_NULL and leaves both fields unset, so
            // any later routeByImageUrl call does nothing.
            if (context == null) {
                notifyResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.COMPONENT_CONTEXT_IS_NULL, "ComponentContext is null"), context);
                return;
            }
            this.context = context;

            // 1. 获取 AdResponse
            AdResponse ad = (AdResponse) context.get("show_ad");
            // If show_ad holds another type, the cast throws ClassCastException, which the catch
            // below reports as an internal error. A missing entry is reported as
            // SHOW_FAILED_AD_INVALID instead.
            this.adResponse = ad;
            if (this.adResponse == null) {
                notifyResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_AD_INVALID, "AdResponse is null"), context);
                return;
            }

            // 2. Check ec_list mode first (new protocol)
            if (adResponse.hasEcList()) {
                // ec_list takes priority over the companion and image fields, and returning here
                // keeps start from reporting a second result.
                routeByEcList(context, callback, config);
                return;
            }

            // 3. Legacy mode: Check Companion -> Fallback to Image URL Router
            boolean hasCompanion = false;
            // Only the presence of a Companion object matters here; whether it has a usable static
            // resource is checked later in routeByImageUrl.
            if (ad != null && ad.getVideoResponse() != null && ad.getVideoResponse().getCompanion() != null) {
                hasCompanion = true;
            }

            if (hasCompanion) {
                // Route to WebView (from companion)
                Companion companion = ad.getVideoResponse().getCompanion();
                // The WebView is requested through the callback with the scene config. Its
                // controller arrives in onResultCallback, which picks the WebView scene or falls
                // back to routeByImageUrl.
                ApiRequest webView = new ApiRequest();
                webView.type = "get_web_view";
                webView.params.put("config", config);
                webView.callback = (k, v) -> onResultCallback(context, companion, callback, config, k, v);
                callback.request(webView);
            } else {
                // 走原来的逻辑
                routeByImageUrl();
            }

            // 4. 结果回传
            notifyResult(callback, true, null, context);
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to route endcard", th);
            // Tears down any WebView requested above before the failure is reported.
            destroyWebView(callback, config);
            notifyResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "Failed to route endcard " + th.getMessage()), context);
        }
    }

    /**
     * Asks the host, through the callback, to destroy the WebView identified by config. Nothing is
     * sent when either argument is null, and a failing request is only logged, so error paths can
     * call this without a catch of their own.
     */
    public static void destroyWebView(ComponentCallback callback, JSONObject config) {
        if (null != callback && null != config) {
            try {
                ApiRequest destroy = new ApiRequest();
                destroy.type = "destroy_web_view";
                destroy.params.put("config", config);
                callback.request(destroy);
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, LogFormatter.format("[PostVideoRouterComponent] destroyWebView failed :", t));
            }

        }
    }

    /**
     * The activity stored under the context key activity is finished directly only when it is an
     * AdActivity that is not already finishing. A null context, any other value, an activity
     * already finishing, or any throwable all fall back to ActivityFinishHelper.finishAdActivity.
     */
    public static void closeAd(ComponentContext context) {
        try {
            Object activity = null;
            if (context != null) {
                activity = context.get("activity");
            }
            if (activity instanceof AdActivity && !((AdActivity) activity).isFinishing()) {
                ((AdActivity) activity).finish();
                return;
            }
            ActivityFinishHelper.finishAdActivity();
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, LogFormatter.format("[PostVideoRouterComponent] closeAd failed: ", t));
            ActivityFinishHelper.finishAdActivity();
        }
    }

    /**
     * 按 companion 静态资源、endcard 模板与图片缓存情况，路由到 vast_companion / endcard1_display / endcard2_display。
     */
    public final void routeByImageUrl() {
        // Depends on start having set the context and adResponse fields; without them this returns
        // without routing anything.
        try {
            if (context == null) {
                return;
            }

            if (adResponse == null) {
                return;
            }

            // Empty strings stand for a missing companion resource or image URL, so the
            // availability checks below treat absent and empty values alike.
            String companionStaticResourcePath = "";
            Companion companion = null;
            if (adResponse != null && adResponse.getVideoResponse() != null) {
                companion = adResponse.getVideoResponse().getCompanion();
            }
            if (null != companion && null != companion.getStaticResource()) {
                companionStaticResourcePath = companion.getStaticResource();
            }

            AdJsonBody jsonBody = adResponse.getJsonBody();
            String imgUrl = "";
            if (jsonBody != null &&
                    !TextUtils.isEmpty(jsonBody.getImageUrl())) {
                imgUrl = jsonBody.getImageUrl();
            }

            final String finalCompanionPath = companionStaticResourcePath;
            final String finalImgUrl = imgUrl;

            // Here "available" means only that the value is non-empty and passes
            // FileUtils.isInvalid. Whether the file is actually cached is checked later, on the
            // background thread.
            final boolean companionAvailable = !TextUtils.isEmpty(finalCompanionPath) && !FileUtils.isInvalid(finalCompanionPath);
            final boolean imgAvailable = !TextUtils.isEmpty(finalImgUrl) && !FileUtils.isInvalid(finalImgUrl);
            final boolean endCardAvailable;
            // An endcard template counts only when template data exists and endcard1's id is
            // either a known native template id or an HTML template id.
            if (adResponse.getTemplateData() != null) {
                int tpId = adResponse.getEndcard1Id();
                endCardAvailable = EndCardTemplateIds.TEMPLATE_IDS.contains(tpId) || HtmlTemplate.isHtmlTemplate(tpId);
            } else {
                endCardAvailable = false;
            }

            // With nothing available there is no cache to probe, so endcard2_display starts at
            // once on the calling thread. Otherwise the cache checks run on the light pool, and
            // each chosen scene is posted through ExecutorHub.
            if (companionAvailable || endCardAvailable || imgAvailable) {
                ThreadPoolManager.executeLight(new Runnable() {
                    @Override
                    public void run() {
                        // Priority order is a cached companion static resource, then a usable
                        // endcard template, then a cached image, then endcard2_display. Example:
                        // no companion, an endcard1 id outside both template sets, and a valid
                        // image URL missing from the cache skip the first three branches and end
                        // at endcard2_display.
                        if (companionAvailable && FileCache.existCache(finalCompanionPath)) {
                            if (context != null) {
                                // Type 2 marks the static-resource companion and is written before
                                // vast_companion is posted.
                                context.put("companion_type", 2);
                            }
                            ExecutorHub.INSTANCE.post(new Runnable() {
                                @Override
                                public void run() {
                                    ComponentContext ctx = PostVideoRouterComponent.this.context;
                                    if (ctx != null) {
                                        AdFlowManager flowManager = ctx.componentHolder;
                                        if (null != flowManager) {
                                            flowManager.executeSceneById("vast_companion");
                                        }
                                    }
                                }
                            });
                            return;
                        }
                        if (endCardAvailable) {
                            final int tpId = adResponse.getEndcard1Id();
                            final int rotation = adResponse.getOrt();
                            // A null layer counts as displayable, so only a created layer that
                            // reports itself unavailable falls through to the image check.
                            EndCardTemplateLayer layer = EndCardTemplateHelper.createLayerById(tpId, rotation);
                            if (layer == null || layer.isAvailable(adResponse)) {
                                ExecutorHub.INSTANCE.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ComponentContext ctx = PostVideoRouterComponent.this.context;
                                        if (ctx != null) {
                                            AdFlowManager flowManager = ctx.componentHolder;
                                            if (null != flowManager) {
                                                flowManager.executeSceneById("endcard1_display");
                                            }
                                        }
                                    }
                                });
                                return;
                            }
                        }
                        // A cached image gets the same endcard1_display scene as a template, while
                        // a valid image that is not cached drops to endcard2_display.
                        if (imgAvailable && FileCache.existCache(finalImgUrl)) {
                            ExecutorHub.INSTANCE.post(new Runnable() {
                                @Override
                                public void run() {
                                    ComponentContext ctx = PostVideoRouterComponent.this.context;
                                    if (ctx != null) {
                                        AdFlowManager flowManager = ctx.componentHolder;
                                        if (null != flowManager) {
                                            flowManager.executeSceneById("endcard1_display");
                                        }
                                    }
                                }
                            });
                        } else {
                            ExecutorHub.INSTANCE.post(new Runnable() {
                                @Override
                                public void run() {
                                    ComponentContext ctx = PostVideoRouterComponent.this.context;
                                    if (ctx != null) {
                                        AdFlowManager flowManager = ctx.componentHolder;
                                        if (null != flowManager) {
                                            flowManager.executeSceneById("endcard2_display");
                                        }
                                    }
                                }
                            });
                        }
                    }
                }, "PostVideoRouterComponent");
            } else {
                AdFlowManager flowManager = context.componentHolder;
                if (null != flowManager) {
                    flowManager.executeSceneById("endcard2_display");
                }
            }
        } catch (Exception e2) {
            // Failures are only logged, so no scene is started when this throws.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, VideoLogFormatter.format("[PostVideoRouterComponent] imageUrlRouter failed :", e2));
        }
    }

    /**
     * Build endcard chain from ec_list and route to the first item.
     */
    public final void routeByEcList(ComponentContext context, MainThreadCallback callback, JSONObject config) {
        try {
            // A missing list is turned into an exception so that it shares the fallback below with
            // every other failure.
            if (adResponse.getEcList() == null) {
                throw new RuntimeException("ec list is null");
            }

            // The chain is built asynchronously from the list, the ad and its orientation.
            // routeEcChain receives the finished chain and reports the result, so this method
            // reports nothing on success.
            final int rotation = adResponse.getOrt();
            EndCardChainBuilder.buildChainAsync(
                adResponse.getEcList(),
                adResponse,
                rotation,
                chain -> routeEcChain(context, callback, config, chain));
        } catch (Throwable th) {
            // On failure the legacy image routing runs and success is still reported, because
            // start has already returned without a result.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                LogFormatter.format("[PostVideoRouterComponent] routeByEcList failed, fallback to imageUrlRouter: ", th));
            routeByImageUrl();
            notifyResult(callback, true, null, context);
        }
    }

    /**
     * Stores the chain under ec_list_chain so it is shared through the context, then starts the
     * scene of the chain's current item. An empty chain or a null current item closes the ad, a
     * vast_companion head goes through routeCompanionFirstByReadiness, and any other scene id is
     * posted to ExecutorHub. Every branch reports success.
     */
    public final void routeEcChain(final ComponentContext context, ComponentCallback callback, JSONObject config, EndCardChain chain) {
        context.put("ec_list_chain", chain);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PostVideoRouterComponent] ec_list mode, chain=" + chain);

        if (chain.cards.isEmpty()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PostVideoRouterComponent] ec_list chain empty, close ad");
            closeAd(context);
            notifyResult(callback, true, null, context);
            return;
        }

        EndCardItem first = chain.current();
        if (first == null) {
            closeAd(context);
            notifyResult(callback, true, null, context);
            return;
        }

        // A companion head must have its WebView or cached static resource checked before it can
        // be shown, unlike other scene ids, which start directly.
        if ("vast_companion".equals(first.sceneId)) {
            routeCompanionFirstByReadiness(context, callback, config, chain);
        } else {
            // Captured so the posted runnable starts the item chosen now.
            final String nextSceneId = first.sceneId;
            ExecutorHub.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (PostVideoRouterComponent.this.context != null) {
                        AdFlowManager flowManager = PostVideoRouterComponent.this.context.componentHolder;
                        if (null != flowManager) {
                            flowManager.executeSceneById(nextSceneId);
                        }
                    }
                }
            });
        }

        notifyResult(callback, true, null, context);
    }

    /**
     * ec_list 首项为 vast_companion 时，按 companion 本身的就绪情况决定流转：
     * - 有 companion: 请求 WebView，在回调中判断是否可展示。
     * - 无 companion: 前进到链中下一张 endcard。
     */
    public final void routeCompanionFirstByReadiness(final ComponentContext context,
            final ComponentCallback callback,
            final JSONObject config,
            final EndCardChain chain) {
        try {
            // The companion comes from the ad, not from the chain item. Without one, the chain
            // moves on to its next card.
            final Companion companion = (adResponse != null && adResponse.getVideoResponse() != null)
                    ? adResponse.getVideoResponse().getCompanion() : null;
            if (companion == null) {
                ExecutorHub.INSTANCE.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null chain has no next card to move to, so the legacy image
                            // routing runs instead.
                            if (chain == null) {
                                routeByImageUrl();
                                return;
                            }
                            EndCardItem next = null;
                            // Advance step, repeated in each fallback below: the index moves
                            // forward only while a later card exists, so next stays null at the
                            // last card and the ad is closed. Example: three cards at index 0 move
                            // to index 1 and start that card's scene, while one card at index 0
                            // fails 0 < 0 and closes the ad.
                            if (!chain.cards.isEmpty() && chain.index < chain.cards.size() - 1) {
                                chain.index++;
                                next = chain.current();
                            }
                            if (next == null) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                        "    >> [PostVideoRouterComponent] no endcard after companion, close ad");
                                closeAd(context);
                                return;
                            }
                            ComponentContext ctx = PostVideoRouterComponent.this.context;
                            if (ctx != null) {
                                AdFlowManager flowManager = ctx.componentHolder;
                                if (null != flowManager) {
                                    flowManager.executeSceneById(next.sceneId);
                                }
                            }
                        } catch (Throwable th) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                    LogFormatter.format("[PostVideoRouterComponent] advanceChainAndRoute failed: ", th));
                            routeByImageUrl();
                        }
                    }
                });
                return;
            }

            // The WebView controller is delivered to onCompanionReadiness together with the chain,
            // so a WebView that is not ready can still advance the same chain.
            ApiRequest webView = new ApiRequest();
            webView.type = "get_web_view";
            webView.params.put("config", config);
            webView.callback = (k, v) -> onCompanionReadiness(context, companion, callback, config, chain, k, v);
            callback.request(webView);
        } catch (Throwable th) {
            // Any failure here skips the companion and advances the chain, the same as when no
            // companion exists.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    LogFormatter.format("[PostVideoRouterComponent] routeCompanionFirstByReadiness failed: ", th));
            ExecutorHub.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (chain == null) {
                            routeByImageUrl();
                            return;
                        }
                        EndCardItem next = null;
                        if (!chain.cards.isEmpty() && chain.index < chain.cards.size() - 1) {
                            chain.index++;
                            next = chain.current();
                        }
                        if (next == null) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                    "    >> [PostVideoRouterComponent] no endcard after companion, close ad");
                            closeAd(context);
                            return;
                        }
                        ComponentContext ctx = PostVideoRouterComponent.this.context;
                        if (ctx != null) {
                            AdFlowManager flowManager = ctx.componentHolder;
                            if (null != flowManager) {
                                flowManager.executeSceneById(next.sceneId);
                            }
                        }
                    } catch (Throwable th2) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                LogFormatter.format("[PostVideoRouterComponent] advanceChainAndRoute failed: ", th2));
                        routeByImageUrl();
                    }
                }
            });
        }
    }

    /**
     * WebView 就绪回调：
     * - Ready: type=1(WebView 展示)，走 VastCompanion。
     * - 其它: 销毁 WebView，按 staticResource 缓存情况展示 companion 或前进到下一张 endcard。
     */
    public final void onCompanionReadiness(final ComponentContext context,
            final Companion companion,
            final ComponentCallback callback,
            final JSONObject config,
            final EndCardChain chain,
            String k,
            Object v) {
        try {
            // Only a ready controller routes to the WebView companion. A null or other value skips
            // tracking but still destroys the WebView and tries the static resource.
            if (v instanceof AdWebViewController && ((AdWebViewController) v).isReady()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PostVideoRouterComponent] ec_list companion WebView ready, type=1");
                if (context != null) {
                    context.put("companion_type", 1);
                }
                ExecutorHub.INSTANCE.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field, not the context argument, so the scene starts through
                        // the context that start stored.
                        ComponentContext ctx = PostVideoRouterComponent.this.context;
                        if (ctx != null) {
                            AdFlowManager flowManager = ctx.componentHolder;
                            if (null != flowManager) {
                                flowManager.executeSceneById("vast_companion");
                            }
                        }
                    }
                });
                return;
            }

            // A controller that is neither ready nor showing is tracked as an endcard load
            // timeout, using the load start time stored in the context. Any failure in tracking is
            // ignored, so routing continues.
            if (v instanceof AdWebViewController && !((AdWebViewController) v).isShowing()) {
                try {
                    TrackHelper.trackEndcardLoadFailed(
                            companion,
                            "time out",
                            (Long) context.get("web_view_load_start_time"),
                            this.context);
                } catch (Exception ignore) {
                }
            }
            // The WebView is released before falling back to the static resource or the next card.
            destroyWebView(callback, config);

            tryStaticCompanionOrAdvance(context, chain, companion);
        } catch (Throwable th) {
            // If this callback throws, the chain is advanced exactly as when no companion exists.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    LogFormatter.format("[PostVideoRouterComponent] companion readiness callback failed: ", th));
            ExecutorHub.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (chain == null) {
                            routeByImageUrl();
                            return;
                        }
                        EndCardItem next = null;
                        if (!chain.cards.isEmpty() && chain.index < chain.cards.size() - 1) {
                            chain.index++;
                            next = chain.current();
                        }
                        if (next == null) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                    "    >> [PostVideoRouterComponent] no endcard after companion, close ad");
                            closeAd(context);
                            return;
                        }
                        ComponentContext ctx = PostVideoRouterComponent.this.context;
                        if (ctx != null) {
                            AdFlowManager flowManager = ctx.componentHolder;
                            if (null != flowManager) {
                                flowManager.executeSceneById(next.sceneId);
                            }
                        }
                    } catch (Throwable th2) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                LogFormatter.format("[PostVideoRouterComponent] advanceChainAndRoute failed: ", th2));
                        routeByImageUrl();
                    }
                }
            });
        }
    }

    /**
     * Shows the companion from its cached static resource or, failing that, moves the chain to its
     * next card. A null companion throws on the first line and is handled by the outer catch,
     * which also advances the chain.
     */
    public final void tryStaticCompanionOrAdvance(final ComponentContext context,
            final EndCardChain chain,
            final Companion companion) {
        try {
            final String sr = companion.getStaticResource();
            // An empty or invalid resource path is not looked up in the cache; the chain advances
            // straight away.
            if (TextUtils.isEmpty(sr) || FileUtils.isInvalid(sr)) {
                ExecutorHub.INSTANCE.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (chain == null) {
                                routeByImageUrl();
                                return;
                            }
                            EndCardItem next = null;
                            if (!chain.cards.isEmpty() && chain.index < chain.cards.size() - 1) {
                                chain.index++;
                                next = chain.current();
                            }
                            if (next == null) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                        "    >> [PostVideoRouterComponent] no endcard after companion, close ad");
                                closeAd(context);
                                return;
                            }
                            ComponentContext ctx = PostVideoRouterComponent.this.context;
                            if (ctx != null) {
                                AdFlowManager flowManager = ctx.componentHolder;
                                if (null != flowManager) {
                                    flowManager.executeSceneById(next.sceneId);
                                }
                            }
                        } catch (Throwable th) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                    LogFormatter.format("[PostVideoRouterComponent] advanceChainAndRoute failed: ", th));
                            routeByImageUrl();
                        }
                    }
                });
                return;
            }

            // The cache lookup runs on the light thread pool, and its outcome, hit or miss, is
            // posted back through ExecutorHub.
            ThreadPoolManager.executeLight(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean hit = FileCache.existCache(sr);
                        if (hit) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PostVideoRouterComponent] ec_list companion StaticResource cached, type=2");
                            if (PostVideoRouterComponent.this.context != null) {
                                // Type 2 marks the static-resource companion and is written before
                                // vast_companion is posted.
                                PostVideoRouterComponent.this.context.put("companion_type", 2);
                            }
                            ExecutorHub.INSTANCE.post(new Runnable() {
                                @Override
                                public void run() {
                                    ComponentContext ctx = PostVideoRouterComponent.this.context;
                                    if (ctx != null) {
                                        AdFlowManager flowManager = ctx.componentHolder;
                                        if (null != flowManager) {
                                            flowManager.executeSceneById("vast_companion");
                                        }
                                    }
                                }
                            });
                            return;
                        }
                        // No download is started here; an uncached resource is skipped and the
                        // chain advances.
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PostVideoRouterComponent] ec_list companion not displayable, skip");
                        ExecutorHub.INSTANCE.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (chain == null) {
                                        routeByImageUrl();
                                        return;
                                    }
                                    EndCardItem next = null;
                                    if (!chain.cards.isEmpty() && chain.index < chain.cards.size() - 1) {
                                        chain.index++;
                                        next = chain.current();
                                    }
                                    if (next == null) {
                                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                                "    >> [PostVideoRouterComponent] no endcard after companion, close ad");
                                        closeAd(context);
                                        return;
                                    }
                                    ComponentContext ctx = PostVideoRouterComponent.this.context;
                                    if (ctx != null) {
                                        AdFlowManager flowManager = ctx.componentHolder;
                                        if (null != flowManager) {
                                            flowManager.executeSceneById(next.sceneId);
                                        }
                                    }
                                } catch (Throwable th) {
                                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                            LogFormatter.format("[PostVideoRouterComponent] advanceChainAndRoute failed: ", th));
                                    routeByImageUrl();
                                }
                            }
                        });
                    } catch (Throwable th2) {
                        // A failing cache lookup is treated like a miss and advances the chain.
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                LogFormatter.format("[PostVideoRouterComponent] tryStaticCompanion bg failed: ", th2));
                        ExecutorHub.INSTANCE.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (chain == null) {
                                        routeByImageUrl();
                                        return;
                                    }
                                    EndCardItem next = null;
                                    if (!chain.cards.isEmpty() && chain.index < chain.cards.size() - 1) {
                                        chain.index++;
                                        next = chain.current();
                                    }
                                    if (next == null) {
                                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                                "    >> [PostVideoRouterComponent] no endcard after companion, close ad");
                                        closeAd(context);
                                        return;
                                    }
                                    ComponentContext ctx = PostVideoRouterComponent.this.context;
                                    if (ctx != null) {
                                        AdFlowManager flowManager = ctx.componentHolder;
                                        if (null != flowManager) {
                                            flowManager.executeSceneById(next.sceneId);
                                        }
                                    }
                                } catch (Throwable th) {
                                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                            LogFormatter.format("[PostVideoRouterComponent] advanceChainAndRoute failed: ", th));
                                    routeByImageUrl();
                                }
                            }
                        });
                    }
                }
            }, "PostVideoRouterEcCompanion");
        } catch (Throwable th) {
            // Any synchronous failure, including a null companion, advances the chain like a cache
            // miss.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    LogFormatter.format("[PostVideoRouterComponent] tryStaticCompanionOrAdvance failed: ", th));
            ExecutorHub.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (chain == null) {
                            routeByImageUrl();
                            return;
                        }
                        EndCardItem next = null;
                        if (!chain.cards.isEmpty() && chain.index < chain.cards.size() - 1) {
                            chain.index++;
                            next = chain.current();
                        }
                        if (next == null) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                    "    >> [PostVideoRouterComponent] no endcard after companion, close ad");
                            closeAd(context);
                            return;
                        }
                        ComponentContext ctx = PostVideoRouterComponent.this.context;
                        if (ctx != null) {
                            AdFlowManager flowManager = ctx.componentHolder;
                            if (null != flowManager) {
                                flowManager.executeSceneById(next.sceneId);
                            }
                        }
                    } catch (Throwable th2) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                LogFormatter.format("[PostVideoRouterComponent] advanceChainAndRoute failed: ", th2));
                        routeByImageUrl();
                    }
                }
            });
        }
    }

    /**
     * Legacy WebView callback used by start when the ad has no ec_list. A ready controller sets
     * companion_type 1 and starts vast_companion directly on the callback's thread, without
     * posting. Any other outcome falls through to routeByImageUrl, which can still pick the cached
     * static companion as type 2.
     */
    public final void onResultCallback(ComponentContext context, Companion companion, ComponentCallback callback, JSONObject config, String k, Object v) {
        try {
            if (v instanceof AdWebViewController) {
                AdWebViewController controller = (AdWebViewController) v;
                if (controller.isReady()) {
                    // 路由 A: Companion (WebView)
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PostVideoRouterComponent] Routing to VastCompanionComponent (WebView)");

                    if (context != null) {
                        context.put("companion_type", 1);
                        final String vs = "vast_companion";
                        AdFlowManager flowManager = context.componentHolder;
                        if (null != flowManager) {
                            flowManager.executeSceneById(vs);
                        }
                    }
                    return;
                }

                // A timeout is tracked only for a controller that is not showing, and then the
                // WebView is released. When v is not a controller, neither step runs and routing
                // goes straight to the image router.
                if (!controller.isShowing()) {
                    TrackHelper.trackEndcardLoadFailed(
                            companion,
                            "time out",
                            (Long) context.get("web_view_load_start_time"),
                            PostVideoRouterComponent.this.context
                    );
                }
                destroyWebView(callback, config);
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PostVideoRouterComponent] Routing to EndCard1DisplayComponent (Native View)");
            routeByImageUrl();
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, VideoLogFormatter.format("[PostVideoRouterComponent] resultCallback failed :", e2));
        }
    }
}
