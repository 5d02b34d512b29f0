/*
 * Shows the WebView end card for its scene in two stages. execute reads the activity, broadcast id
 * and ad response from the context, then builds the container, registers the lifecycle receiver
 * and creates the presenter. It then dispatches a "get_web_view" request, and the WebView is
 * loaded only when that request's callback returns a ready host, possibly after execute has
 * returned. Setup errors and callback errors are both reported through showError, which uses the
 * stored componentContext. destroy releases the presenter, receiver and view, in that order.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.executor.MainThreadCallback;
import android.content.res.Configuration;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.AdWebViewHost;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.endcard.EndCardContainer;
import com.vallania.sdk.flow.components.endcard.EndCardPresenter;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.FlowModel;

import org.json.JSONObject;

/**
 * WebView end card for the "endcard1_webview" scene. The WebView arrives asynchronously through a
 * "get_web_view" dispatch, and every failure path goes through showError().
 */
@SceneComponent(value = "endcard1_webview")
public class EndCardWebViewComponent extends BaseViewComponent implements com.vallania.sdk.flow.components.AdActivityLifecycleReceiver.Listener {

    /**
     * Created after the view and receiver. It is null before that point and after destroy, so
     * handleBack then returns true and showError skips the "destroy_web_view" release.
     */
    public EndCardPresenter presenter;
    public EndCardContainer view;

    public com.vallania.sdk.flow.components.AdActivityLifecycleReceiver lifecycleReceiver;
    public AdActivity activity;
    /**
     * Kept on the instance because showError can run from the asynchronous WebView callback, after
     * execute has returned.
     */
    public ComponentContext componentContext;

    @Override
    public final void execute(ComponentContext context, MainThreadCallback executor, JSONObject config) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] start (Refactored with MVP)");
            if (context == null) {
                throw new Exception("ComponentContext is null");
            }
            // Stored before the other checks because showError(), also run later from the dispatch
            // callback, reports through this context.
            this.componentContext = context;
            activity = context.get("activity");
            // Unboxed into a primitive long, so a missing "broadcast_id" throws here and is
            // reported by showError from the outer catch.
            final long broadcastId = context.get("broadcast_id");
            if (activity == null) {
                throw new Exception("AdActivity not found or already destroyed");
            }
            // Set before the ad response check, so the activity keeps sending lifecycle calls to
            // this component even if the next check fails.
            activity.lifecycleListener = this;
            final AdResponse adResponse = context.get("show_ad");
            if (adResponse == null) {
                // An unchecked exception, but the outer catch(Exception) handles it just like the
                // checked ones above.
                throw new RuntimeException("adResponse is null");
            }
            //view
            view = new EndCardContainer(activity);
            view.initDisclaimer(adResponse);

            //register-ar
            lifecycleReceiver = new com.vallania.sdk.flow.components.AdActivityLifecycleReceiver(broadcastId, this);
            // Registered on the application context, so the registration outlives the activity and
            // has to be undone in destroy().
            lifecycleReceiver.register(lifecycleReceiver, activity.getApplicationContext());


            //pre-presenter
            presenter = new EndCardPresenter(view, context, adResponse, executor,config);

            FlowModel webViewFlowModel = new FlowModel();
            webViewFlowModel.action = "get_web_view";
            webViewFlowModel.params.put("config", config);
            // This callback can run after execute has returned, so the outer catch does not cover
            // it. If destroy has already nulled presenter, loadWebEndCard throws a
            // NullPointerException. That exception is caught at 646, and showError then reports
            // without releasing the WebView.
            webViewFlowModel.callback = (fullKey,result) -> {
                try {
                    // Anything but a ready AdWebViewHost, null included, counts as a failure and
                    // is reported through showError().
                    if (!(result instanceof AdWebViewHost) || !((AdWebViewHost) result).isReady()) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] Routing to EndCardNativeComponent (Native View)");
                        showError(new RuntimeException("EndCardWebViewComponent: WebView not ready"));
                        return;
                    }
                    AdWebViewHost webViewHost = (AdWebViewHost)result;
                    try {
                        presenter.loadWebEndCard(webViewHost);
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] Initialized successfully with MVP architecture");
                    } catch (Exception e) {
                        showError(e);
                    }
                }catch (Exception e) {
                    // Exceptions reach here only from outside the inner try, for example from the
                    // logging call. They are logged but not reported as a result.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent] resultCallback Failed: ",e));
                }
            };
            // If the dispatch itself throws, the outer catch reports the error through
            // showError().
            executor.dispatch(webViewFlowModel);
        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onResume() {
        if (presenter != null && presenter.container != null && presenter.container.getAdView() != null) {
            presenter.container.getAdView().pauseAd();
        }
    }

    @Override
    public final void onPause() {
        if (presenter != null && presenter.container != null && presenter.container.getAdView() != null) {
            presenter.container.getAdView().showAd();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // With no presenter, whether before setup or after destroy, configuration changes are
        // ignored.
        if (presenter != null) {
            try {
                // Acts only on a real orientation change: it pauses the ad and records the new
                // value, so later changes without rotation are ignored.
                if (presenter.currentOrientation != newConfig.orientation) {
                    if (presenter.container != null && presenter.container.getAdView() != null) {
                        presenter.container.getAdView().pauseAd();
                    }
                    // The stored orientation is updated only after a possible pause, so the same
                    // rotation cannot trigger a second pause.
                    presenter.currentOrientation = newConfig.orientation;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardPresenter] onConfigurationChanged Failed: ",e));
            }
        }
    }

    @Override
    public final boolean handleBack() {
        // Back handling matches the other end cards: the presenter decides, and with no presenter
        // the method returns true.
        if (presenter != null) {
            return presenter.handleBackPress();
        }
        return true;
    }

    @Override
    public final void dismissPopup() {
        try {
            // The view can be null after destroy, and any exception from dismissing the popup is
            // swallowed.
            if (view != null && view.disclaimerPopup != null) {
                view.disclaimerPopup.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public final void destroy() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] onDestroy");
        try {
            // Same teardown order as the other end cards: presenter, receiver, view. Each is
            // nulled so a repeated call is a no-op.
            if (presenter != null) {
                // The presenter is released first, before the receiver and the view it was built
                // on.
                presenter.destroyPresenter();
                presenter = null;
            }
            if (lifecycleReceiver != null) {
                lifecycleReceiver.unregister(lifecycleReceiver);
                lifecycleReceiver = null;
            }
            if (view != null) {
                view.destroy();
                view = null;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] Component destroyed");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardWebViewComponent] onDestroyed Failed: ",e));
        }
    }

    /**
     * Reports error 30102 with the message appended, e.g. "Failed to display endcard
     * EndCardWebViewComponent: WebView not ready". The WebView is released through
     * "destroy_web_view" only when presenter, viewContext and extras are all present. Exceptions
     * in this method are swallowed.
     */
    public final void showError(Exception e) {
        String reason = "Failed to display endcard ";
        try {
            // presenter must be non-null, so a failure during setup, before the presenter exists,
            // reports without invoking "destroy_web_view".
            if (presenter != null && viewContext != null) {
                if (componentContext != null && componentContext.extras != null) {
                    componentContext.extras.invoke("destroy_web_view", null);
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"Failed to display endcard",e);
            // Passes a null executor. componentContext is null if execute received a null context.
            // showError never calls destroy(), so presenter, receiver and view stay in place until
            // destroy() runs separately.
            reportResult(null,false,ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR,reason+e.getMessage()),componentContext);
        } catch (Exception exp) {

        }
    }
}
