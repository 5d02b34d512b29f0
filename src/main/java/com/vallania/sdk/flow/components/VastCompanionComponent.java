/*
 * Shows a VAST companion end card. execute reads the activity, broadcast id, ad response and
 * companion type from the component context, makes this component the activity's active component
 * and registers a lifecycle receiver. Companion type 2 builds a native end-card container and
 * shows it at once; any other type builds a WebView container and asks the flow callback for a
 * WebView, binding it to the EndCardController when it arrives ready. Resume, pause and
 * orientation changes reach the controller's end-card view, stop dismisses disclaimer popups, and
 * destroy or supersede releases controller, receiver and container in that order. Failures go
 * through handleError, which reports an internal-error result.
 */
package com.vallania.sdk.flow.components;

import android.content.res.Configuration;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.components.endcard.EndCardNativeContainer;
import com.vallania.sdk.flow.components.endcard.EndCardContainerCallback;
import com.vallania.sdk.flow.components.endcard.EndCardController;
import com.vallania.sdk.flow.components.endcard.EndCardWebViewContainer;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateIds;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ApiRequest;

import org.json.JSONObject;

@SceneComponent("vast_companion")
public class VastCompanionComponent extends BaseViewComponent implements AdActivityLifecycleReceiver.Listener {
    public AdActivity activity;
    public EndCardController presenter;
    /**
     * Holds either the native or the WebView container, chosen by companion type; onStopped checks
     * which one it is.
     */
    public BaseFullscreenContainer container;
    /**
     * Registered in execute and unregistered in onDestroyed.
     */
    public AdActivityLifecycleReceiver receiver;

    /**
     * Saved early in execute so handleError and the WebView result callback can report through it;
     * it is not updated when the context passed in is null.
     */
    public ComponentContext context;

    @Override
    public final void execute(ComponentContext componentContext, MainThreadCallback callback, JSONObject init) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VastCompanionComponent] start (Refactored with MVP)");
            if (componentContext == null) {
                // Throwing sends a null context through handleError too, which then reports with
                // the saved context as it already stood.
                throw new Exception("ComponentContext is null");
            }

            this.context = componentContext;

            this.activity = (AdActivity)componentContext.get("activity");
            // Read before the activity check; a missing or non-Long value throws and, like every
            // failure here, is reported as an internal error.
            long broadcastId = (long)componentContext.get("broadcast_id");

            if (this.activity == null) {
                throw new Exception("AdActivity not found or already destroyed");
            }

            AdResponse adResponse = (AdResponse)componentContext.get("show_ad");
            if (adResponse == null) {
                throw new RuntimeException("adResponse is null");
            }

            // The active-component registration and the lifecycle receiver are both set up before
            // the companion type is read, so they are already in place if that read fails.
            this.activity.setActiveComponent(this, adResponse.isReleaseSupersededComponent());
            this.receiver = new AdActivityLifecycleReceiver(broadcastId, this);
            this.receiver.register(this.receiver, this.activity.getApplicationContext());

            // Unboxed as an int; a missing value throws into handleError.
            int companionType = (int)componentContext.get("companion_type");

            if (companionType == 2) {
                // companion_type 2: native view EndCard, create container and presenter immediately
                EndCardNativeContainer nativeContainer = new EndCardNativeContainer(this.activity, EndCardTemplateIds.TEMPLATE_2602);
                this.container = nativeContainer;
                nativeContainer.flowContext = componentContext;
                nativeContainer.callback = new EndCardContainerCallback(componentContext);
                this.presenter = new EndCardController(nativeContainer, componentContext, adResponse, callback, init);
                // The ad response records the native template id before the end card is shown.
                adResponse.setEndcard1Id(EndCardTemplateIds.TEMPLATE_2602);
                this.presenter.showEndCard();
            } else {
                EndCardWebViewContainer container = new EndCardWebViewContainer(this.activity);
                this.container = container;
                // 填充 Disclaimer 数据
                container.showDisclaimer(adResponse);
                container.callback = new EndCardContainerCallback(componentContext);
                // The controller is built before the request is dispatched, so the result callback
                // always finds it ready to bind the WebView.
                this.presenter = new EndCardController(container, componentContext, adResponse, callback, init);

                // Request the WebView through the callback
                ApiRequest request = new ApiRequest();
                request.name = "get_web_view";
                request.params.put("config", init);
                // Runs when the flow answers the get_web_view request with a callback name and a
                // result.
                request.resultCallback = (callbackName, result) -> {
                    try {
                        // ✅ 验证WebView对象有效性
                        if (!(result instanceof AdWebViewController) || !((AdWebViewController) result).isReady()) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VastCompanionComponent] Routing to EndCard1DisplayComponent (Native View)");
                            handleError(new RuntimeException("VastCompanionComponent: WebView not ready"));
                            return;
                        }
                        AdWebViewController controller = (AdWebViewController) result;
                        try {
                            // 3. 统一初始化 EndCardController（presenter 已在上面创建）
                            presenter.bindWebView(controller);
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VastCompanionComponent] Initialized successfully with MVP architecture");
                        } catch (Exception initEx) {
                            handleError(initEx);
                        }
                    } catch (Exception cbEx) {
                        // Exceptions thrown inside this callback are logged here rather than
                        // passed back to the dispatcher.
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                VideoLogFormatter.format("    >> [VastCompanionComponent] resultCallback Failed: ", cbEx));
                    }
                };
                callback.dispatch(request);
            }

        } catch (Exception e) {
           handleError(e);
        }
    }

    @Override
    public final boolean handleBackPressed() {
        // Back handling belongs to the controller; with no controller the method returns true.
        return presenter != null ? presenter.handleBackPressed() : true;
    }

    @Override
    public final void onCreated() {
    }

    @Override
    public final void onStarted() {
    }

    @Override
    public final void onResumed() {
        // Nothing is resumed until the controller and its end-card view both exist.
        if (presenter != null && presenter.endCardView != null) {
            presenter.endCardView.resume();
        }
    }

    @Override
    public final void onPaused() {
        if (presenter != null && presenter.endCardView != null) {
            presenter.endCardView.pause();
        }
    }

    @Override
    public final void onStopped() {
        // 清理EndCard Container中的PopupWindow
        if (container != null) {
            // Each container type keeps its own disclaimer popup, so both types are checked;
            // dismissal errors are ignored so stopping never throws.
            if (container instanceof EndCardNativeContainer) {
                EndCardNativeContainer endCardContainer = (EndCardNativeContainer) container;
                try {
                    if (endCardContainer.disclaimerPopup != null) {
                        endCardContainer.disclaimerPopup.dismiss();
                    }
                } catch (Exception e) { }
            }
            if (container instanceof EndCardWebViewContainer) {
                EndCardWebViewContainer webEndCardContainer = (EndCardWebViewContainer) container;
                try {
                    if (webEndCardContainer.disclaimerPopup != null) {
                        webEndCardContainer.disclaimerPopup.dismiss();
                    }
                } catch (Exception e) { }
            }
        }
    }

    @Override
    public final void onDestroyed() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VastCompanionComponent] onDestroy");
        try {
            // Each resource is released and then cleared, so a second call, such as onSupersede
            // after destroy, finds nothing left to release.
            if (presenter != null) {
                presenter.destroy();
                presenter = null;
            }
            if (receiver != null) {
                receiver.unregister(receiver);
                receiver = null;
            }
            if (container != null) {
                container.destroy();
                container = null;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VastCompanionComponent] Component destroyed");
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [VastCompanionComponent] onDestroyed Failed: ", e));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        if (presenter != null) {
            try {
                // Only a real orientation change acts: a stored portrait value and a landscape
                // config resume the end-card view and store landscape, so a repeated landscape
                // event is skipped.
                if (presenter.orientation != config.orientation) {
                    if (presenter.endCardView != null) {
                        presenter.endCardView.resume();
                    }
                    presenter.orientation = config.orientation;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [EndCardPresenter] onConfigurationChanged Failed: ", e));
            }
        }
    }

    @Override
    public final void onSupersede() {
        // Superseding tears down exactly as destroy does.
        onDestroyed();
    }

    public final void handleError(Exception cause) {
        String errorMsg = "Failed to display endcard ";
        try {
            // The flow manager is asked to destroy the WebView only when a controller and scene
            // params both exist and the saved context has a manager.
            if (presenter != null && sceneParams != null) {
                ComponentContext ctx = this.context;
                if (ctx != null) {
                    com.vallania.sdk.flow.AdFlowManager manager = ctx.componentHolder;
                    if (manager != null) {
                        manager.dispatchCallback("destroy_web_view", null);
                    }
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to display endcard", cause);
            // Example: a WebView that is not ready gives the message "Failed to display endcard
            // VastCompanionComponent: WebView not ready" under the internal-error code, sent
            // through notifyResult with the saved context; exceptions while reporting are
            // swallowed.
            notifyResult(null, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, errorMsg + cause.getMessage()), this.context);
        } catch (Exception ignored) {
        }
    }
}
