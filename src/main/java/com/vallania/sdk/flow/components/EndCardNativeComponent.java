/*
 * Shows the native end card scene (registered as "endcard1_native") using a NativeEndCardContainer
 * view, an activity lifecycle receiver and an EndCardPresenter, all fed from the ComponentContext.
 * execute checks for the context, activity and ad response, wires the view's creative and close
 * callbacks, registers the receiver, and then lets the presenter load the card. Unlike
 * EndCardComponent2, this listener has no skip callback. Setup failures are logged, cleaned up
 * through destroy and reported as an internal show error.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.executor.MainThreadCallback;
import android.content.res.Configuration;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.endcard.EndCardPresenter;
import com.vallania.sdk.flow.components.endcard.NativeEndCardContainer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;

import org.json.JSONObject;

@SceneComponent(value = "endcard1_native")
public class EndCardNativeComponent extends BaseViewComponent implements com.vallania.sdk.flow.components.AdActivityLifecycleReceiver.Listener {

    public EndCardPresenter presenter;
    public NativeEndCardContainer view;

    public AdActivity activity;
    public com.vallania.sdk.flow.components.AdActivityLifecycleReceiver lifecycleReceiver;

    @Override
    public final void execute(ComponentContext context, MainThreadCallback executor, JSONObject config) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeComponent] start (Refactored with MVP)");
            if (context == null) {
                throw new Exception("ComponentContext is null");
            }
            activity = context.get("activity");
            // Stored as a primitive long, so a null from get would throw on unboxing and end up in
            // the catch block below.
            final long broadcastId = context.get("broadcast_id");
            if (activity == null) {
                throw new Exception("AdActivity not found or already destroyed");
            }
            activity.lifecycleListener = this;
            final AdResponse adResponse = context.get("show_ad");
            if (adResponse == null) {
                throw new Exception("adResponse is null");
            }
            //view
            view = new NativeEndCardContainer(activity);
            // This is the same context given to the presenter, so the view and presenter share one
            // source of flow state.
            view.adContext = context;
            view.onViewEventListener = new NativeEndCardContainer.OnViewEventListener() {
                @Override
                public void onCreativeClick(String clickId) {
                    // Completion is reported without any teardown; the component stays live after
                    // a creative click.
                    reportComplete(context);
                }

                @Override
                public void onCloseClick() {
                    // Close releases everything first, then reports CLOSED with a null executor
                    // and true, whereas setup failure passes the executor and false.
                    destroy();
                    reportResult(null,true, ComponentError.create(ComponentError.CLOSED),context);
                }
            };
            //register-ar
            lifecycleReceiver = new com.vallania.sdk.flow.components.AdActivityLifecycleReceiver(broadcastId, this);
            // This is paired with the unregister call in destroy, and it uses the application
            // context rather than the activity.
            lifecycleReceiver.register(lifecycleReceiver, activity.getApplicationContext());

            //pre-presenter
            presenter = new EndCardPresenter(view, context, adResponse, executor,config);
            // Built only after the view listener and receiver are ready; loadNativeEndCard begins
            // loading the card.
            presenter.loadNativeEndCard();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeComponent] Initialized successfully with MVP architecture");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"Failed to display endcard",e);
            // destroy is safe to call on partial setup because of its null checks; if the activity
            // is missing, no view, receiver or presenter exists yet, so only the log runs.
            destroy();
            // For example, a missing activity yields "Failed to display endcard AdActivity not
            // found or already destroyed".
            reportResult(executor,false,ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR,"Failed to display endcard "+e.getMessage()),context);
        }
    }

    /**
     * None of the lifecycle or configuration callbacks do anything in this component.
     */
    @Override
    public final void onStart() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public final boolean handleBack() {
        if (presenter != null) {
            // Back presses go to the presenter while it exists; once destroy has cleared it, true
            // is returned.
            return presenter.handleBackPress();
        }
        return true;
    }

    @Override
    public final void dismissPopup() {
        // Failures while dismissing the disclaimer popup are ignored.
        try {
            if (view != null && view.disclaimerPopup != null) {
                view.disclaimerPopup.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public final void destroy() {
        try {
            // Presenter, receiver and view are released in that order and nulled, so a second
            // destroy call skips them.
            if (presenter != null) {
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
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeComponent] Component destroyed");
        } catch (Exception e) {
            // A failure here aborts the remaining release steps, leaving later parts as they are,
            // and is only logged.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeComponent] onDestroyed Failed: ",e));
        }
    }
}
