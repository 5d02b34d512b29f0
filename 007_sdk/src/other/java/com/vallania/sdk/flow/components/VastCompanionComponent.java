/*
 * Shows a VAST companion end card in the ad activity. start reads the activity, broadcast id, ad
 * response and companion type from the flow context and registers a lifecycle receiver keyed by
 * the broadcast id. It then builds one of two containers. Type 2 gets a native container whose
 * impression callback fires the impression URL and updates the presenter. Any other type gets a
 * WebView container, and its presenter receives a web view through a "get_web_view" event
 * dispatched to the executor. Lifecycle callbacks pause and resume the end card's playable and
 * dismiss popups, and onDestroy releases presenter, receiver and container. Failures go through
 * handleDisplayError.
 */
package com.vallania.sdk.flow.components;

import android.content.res.Configuration;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.AdViewHost;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.endcard.EndCardNativeContainer2;
import com.vallania.sdk.flow.components.endcard.EndCardPresenter2;
import com.vallania.sdk.flow.components.endcard.EndCardWebViewContainer;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.EventMessage;

import org.json.JSONObject;

/**
 * VastCompanionComponent
 * <p>
 * 说明：
 * 1. 使用 MVP 架构 (EndCardPresenter2 + BaseFullscreenContainer)
 * 2. 支持 Native 和 WebView 两种 Container
 * <p>
 */
@SceneComponent("vast_companion")
public class VastCompanionComponent extends BaseViewComponent implements AdActivityLifecycleReceiver.Listener {

    /**
     * Created in both branches of start, null before that and again after onDestroy; every
     * lifecycle handler checks it first.
     */
    public EndCardPresenter2 endCardPresenter;
    /**
     * Holds either an EndCardNativeContainer2 or an EndCardWebViewContainer; dismissPopups
     * branches on the concrete type.
     */
    public BaseFullscreenContainer container;

    public AdActivity activity;
    /**
     * Kept so handleDisplayError can reach the flow engine and pass the context along with the
     * error event.
     */
    public FlowContext componentContext;
    public AdActivityLifecycleReceiver lifecycleReceiver;

    public VastCompanionComponent() {
    }

    @Override
    public final void start(FlowContext componentContext, FlowExecutor executor, JSONObject config) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VastCompanionComponent] start (Refactored with MVP)");

            if (componentContext == null) {
                // Thrown so even this case goes through handleDisplayError, which then skips
                // destroy_web_view because componentContext is still null.
                throw new Exception("ComponentContext is null");
            }
            this.componentContext = componentContext;

            activity = (AdActivity) componentContext.get("activity");
            // The broadcast id keys the lifecycle receiver registered below.
            long broadcastId = (long) componentContext.get("broadcast_id");
            if (activity == null) {
                throw new Exception("AdActivity not found or already destroyed");
            }
            // Set before the ad response is checked, so the activity already references this
            // component if start fails afterwards.
            activity.viewComponent = this;

            AdResponse adResponse = (AdResponse) componentContext.get("show_ad");
            if (adResponse == null) {
                throw new RuntimeException("adResponse is null");
            }

            // Registered on the application context; onDestroy unregisters it and clears the
            // field.
            lifecycleReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
            lifecycleReceiver.register(lifecycleReceiver, activity.getApplicationContext());

            int companionType = (int) componentContext.get("companion_type");
            // Value 2 selects the native container; any other value takes the WebView path.
            if (companionType == 2) {
                // 创建原生 Container
                container = new EndCardNativeContainer2(activity);
                ((EndCardNativeContainer2) container).flowContext = componentContext;
                ((EndCardNativeContainer2) container).isCompanion = false;
                ((EndCardNativeContainer2) container).onCompanionImpressListener = new BaseRenderContainer.OnCompanionImpressListener() {
                    @Override
                    public void onImpress() {
                        // 触发 Impression
                        AdResponse adResponse = (AdResponse) componentContext.get("show_ad");
                        String impUrl = adResponse.getImpressionUrl();
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EpEndCardComponent] fireImpression");
                        // After firing the URL, the presenter records the impression time, marks
                        // the impression as logged and tracks a companion_sts "imp" event with the
                        // current time. endCardPresenter is read from the field when the callback
                        // runs, so it relies on the presenter being assigned just after this
                        // listener is set.
                        ImpressionTracker.fire(componentContext, impUrl);
                        ((EndCardPresenter2)endCardPresenter).updateImpTime();
                        ((EndCardPresenter2)endCardPresenter).setImpressionSuccessLogged(true);
                        ((EndCardPresenter2)endCardPresenter).trackEvent("companion_sts", "imp", System.currentTimeMillis(), null);

                    }
                };


                // 创建 Presenter
                endCardPresenter = new EndCardPresenter2(container, componentContext, adResponse, executor, config);

                // 立即启动 Presenter
                endCardPresenter.start();
            } else {
                // 创建 WebView Container
                EndCardWebViewContainer webContainer = new EndCardWebViewContainer(activity);
                // Stored in the field before loading, so onDestroy and dismissPopups can reach it
                // even if a later step throws.
                container = webContainer;

                // load WebView content
                webContainer.loadAd(adResponse);
                // In this branch the presenter is not started here; it gets its web view through
                // attachWebView in the callback below.
                endCardPresenter = new EndCardPresenter2(container, componentContext, adResponse, executor, config);
                // request web view: get_web_view
                EventMessage evt = new EventMessage();
                // The component config travels with the request in the event params.
                evt.name = "get_web_view";
                evt.params.put("config", config);
                evt.callback = (sender, result) -> {
                    try {
                        // Only an attached AdViewHost is accepted; any other result, null
                        // included, is handled as a display failure.
                        if (result instanceof AdViewHost && ((AdViewHost) result).isAttached()) {
                            try {
                                endCardPresenter.attachWebView((AdViewHost) result);
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VastCompanionComponent] Initialized successfully with MVP architecture");
                            } catch (Exception e) {
                                handleDisplayError(e);
                            }
                        } else {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VastCompanionComponent] Routing to EndCard1DisplayComponent (Native View)");
                            handleDisplayError(new RuntimeException("VastCompanionComponent: WebView not ready"));
                            return;
                        }
                    } catch (Exception e) {
                        // Only exceptions escaping the inner handling reach this point, and they
                        // are logged without being reported as an error event.
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                BannerLogFormatter.format("    >> [VastCompanionComponent] resultCallback Failed: ", e));
                    }
                };
                // Success is logged in the callback, not here, because the web view reaches the
                // presenter only through that callback.
                executor.dispatch(evt);

            }

        } catch (Exception e) {
            // Also covers ClassCastException or NullPointerException from the context reads and
            // casts above.
            handleDisplayError(e);
        }
    }


    /**
     * Start and stop need no work; playback is paused and resumed in onPause and onResume.
     */
    @Override
    public final void onStart() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onPause() {
        // Each link is checked because the presenter, its view or its playable may be absent, for
        // example after onDestroy has cleared the presenter.
        if (endCardPresenter != null && this.endCardPresenter.endCardView != null && this.endCardPresenter.endCardView.getPlayable() != null) {
            this.endCardPresenter.endCardView.getPlayable().pause();
        }
    }

    @Override
    public final void onResume() {
        if (endCardPresenter != null && this.endCardPresenter.endCardView != null && endCardPresenter.endCardView.getPlayable() != null) {
            this.endCardPresenter.endCardView.getPlayable().resume();
        }
    }

    @Override
    public final void dismissPopups() {
        if (container != null) {
            // Each container type has its own popupWindow field, so each is checked separately,
            // and a failed dismissal is ignored.
            if (container instanceof EndCardNativeContainer2) {
                EndCardNativeContainer2 nativeContainer = (EndCardNativeContainer2) container;
                try {
                    if (nativeContainer.popupWindow != null) {
                        nativeContainer.popupWindow.dismiss();
                    }
                } catch (Exception ignored) {}
            }

            if (container instanceof EndCardWebViewContainer) {
                EndCardWebViewContainer webContainer = (EndCardWebViewContainer) container;
                try {
                    if (webContainer.popupWindow != null) {
                        webContainer.popupWindow.dismiss();
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public final void onDestroy() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VastCompanionComponent] onDestroy");
        try {
            // Resources are released in a fixed order: presenter, then receiver, then container.
            // Each field is nulled, so a repeated onDestroy does nothing. An exception at any step
            // skips the rest and is only logged.
            if (endCardPresenter != null) {
                endCardPresenter.release();
                endCardPresenter = null;
            }
            if (lifecycleReceiver != null) {
                lifecycleReceiver.unregister(lifecycleReceiver);
                lifecycleReceiver = null;
            }
            if (container != null) {
                container.destroy();
                container = null;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VastCompanionComponent] Component destroyed");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [VastCompanionComponent] onDestroyed Failed: ", e));
        }
    }

    /**
     * 屏幕方向改变处理
     *
     * @param newConfig 新的屏幕配置
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        if (endCardPresenter != null) {
            try {
                int orientation = newConfig.orientation;
                // Playback pauses only when the orientation really changes. The new value is
                // stored, so a repeated callback with the same orientation does nothing. Playback
                // is not resumed here.
                if (endCardPresenter.orientation != orientation) {
                    if (this.endCardPresenter.endCardView != null && this.endCardPresenter.endCardView.getPlayable() != null) {
                        this.endCardPresenter.endCardView.getPlayable().pause();
                    }
                    endCardPresenter.orientation = orientation;
                }

            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        BannerLogFormatter.format("    >> [EndCardPresenter] onConfigurationChanged Failed: ", e));
            }
        }
    }

    @Override
    public final boolean onBackPressed() {
        // With no presenter this returns true, so the back press counts as consumed.
        return endCardPresenter == null || this.endCardPresenter.handleBackPressed();
    }

    public final void handleDisplayError(Exception exception) {
        try {
            // destroy_web_view goes out only when the presenter, config, context and flow engine
            // all exist; a failure before the presenter is created skips it.
            if (endCardPresenter != null && this.config != null && componentContext != null) {
                if(componentContext.flowEngine!=null) {
                    componentContext.flowEngine.sendEvent("destroy_web_view", null);
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to display endcard", exception);
            // The event message joins a fixed prefix with the exception text, e.g. "Failed to
            // display endcard adResponse is null"; errors while sending are ignored.
            sendErrorEventToMix(null, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR,
                    "Failed to display endcard " + exception.getMessage()), componentContext);
        } catch (Exception ignored) {}
    }
}
