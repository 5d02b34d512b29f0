/*
 * Displays an end card scene (registered as "endcard2_display") by building a view, an activity
 * lifecycle receiver and a presenter from values held in the ComponentContext. execute reads the
 * activity, broadcast id and ad response from the context, creates the container view and wires
 * its click callbacks, registers the receiver on the application context, and then hands
 * everything to EndCardPresenter to load the card. A creative click reports completion, while
 * close and skip tear the component down and report the matching ComponentError. Any exception
 * during setup is logged, triggers destroy and is reported as an internal show failure.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.executor.MainThreadCallback;
import android.content.res.Configuration;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.endcard.EndCardNativeContainer2;
import com.vallania.sdk.flow.components.endcard.EndCardPresenter;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;

import org.json.JSONObject;

@SceneComponent(value = "endcard2_display")
public class EndCardComponent2 extends BaseViewComponent implements AdActivityLifecycleReceiver.Listener {

    public EndCardPresenter presenter;
    public EndCardNativeContainer2 view;

    public AdActivityLifecycleReceiver lifecycleReceiver;
    public AdActivity activity;

    @Override
    public final void execute(ComponentContext context, MainThreadCallback executor, JSONObject config) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent2] start (Refactored with MVP)");
            if (context == null) {
                throw new Exception("ComponentContext is null");
            }
            activity = context.get("activity");
            // The id is read into a primitive long, so if get yields null here, unboxing throws
            // and the catch below reports a show failure.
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
            view = new EndCardNativeContainer2(activity);
            // The view and the presenter receive the same ComponentContext, so both work from one
            // shared set of flow values.
            view.adContext = context;
            view.onViewEventListener = new EndCardNativeContainer2.OnViewEventListener() {
                @Override
                public void onCreativeClick(String clickId) {
                    // A creative click only reports completion and leaves the view, receiver and
                    // presenter alive.
                    reportComplete(context);
                }

                @Override
                public void onCloseClick() {
                    // Teardown happens before reporting; this path passes no executor and true,
                    // unlike the setup failure path, which passes the executor and false.
                    destroy();
                    reportResult(null,true, ComponentError.create(ComponentError.CLOSED),context);
                }

                @Override
                public void onSkipClick() {
                    // Skip uses the same teardown-then-report order as close and differs only in
                    // the SKIPPED code.
                    destroy();
                    reportResult(null,true, ComponentError.create(ComponentError.SKIPPED),context);
                }

            };
            //register-ar
            lifecycleReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
            // Registration uses the application context, and destroy unregisters the receiver, so
            // each successful register here is paired with that teardown.
            lifecycleReceiver.register(lifecycleReceiver, activity.getApplicationContext());

            //pre-presenter
            presenter = new EndCardPresenter(view, context, adResponse, executor,config);
            // The presenter is created last, once the view listener and the receiver exist, and
            // this call starts loading the card.
            presenter.loadNativeEndCard();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent2] Initialized successfully with MVP architecture");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"Failed to display endcard",e);
            // Setup can fail at any step, so destroy relies on its null checks; for example, a
            // null adResponse leaves view, receiver and presenter null and only the log line runs.
            destroy();
            // The exception text is appended, so a missing ad gives "Failed to display endcard2
            // adResponse is null".
            reportResult(executor,false,ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR,"Failed to display endcard2 "+e.getMessage()),context);
        }
    }

    /**
     * The lifecycle and configuration callbacks take no action for this component.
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
            // The presenter decides back handling while it exists; after destroy, true is
            // returned.
            return presenter.handleBackPress();
        }
        return true;
    }

    @Override
    public final void dismissPopup() {
        // Any error while dismissing the disclaimer popup is swallowed.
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
            // Release order is presenter, receiver, view; each field is nulled afterwards, so a
            // repeated call skips parts already released.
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
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent2] Component destroyed");
        } catch (Exception e) {
            // An exception stops the remaining steps, so parts later in the order stay as they are
            // and only this log records it.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardComponent2] onDestroyed Failed: ",e));
        }
    }
}
