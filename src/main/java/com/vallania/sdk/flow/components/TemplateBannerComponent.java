/*
 * Runs a template banner ad inside the ad activity. start reads the activity, broadcast id and ad
 * response from the component context, makes this component the activity's active component,
 * builds a full-screen banner container with a lifecycle receiver keyed by the broadcast id, and
 * hands the container to a BannerPresenter that starts loading. Later resume, pause, orientation
 * and back-press events all go through that presenter, and onDestroyed releases it. Any failure in
 * start is mapped to an error code, reported through the context, and the activity is closed.
 */
package com.vallania.sdk.flow.components;

import android.content.res.Configuration;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ComponentErrorHandler;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.banner.BannerPresenter;
import com.vallania.sdk.flow.components.banner.FullscreenBannerContainer;
import com.vallania.sdk.flow.components.helper.ActivityFinishHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

/**
 * TemplateBannerComponent: Refactored to use MVP pattern
 * View -> Presenter -> Container
 */
@SceneComponent("template_banner")
public class TemplateBannerComponent extends BaseViewComponent implements AdActivityLifecycleReceiver.Listener {
    /**
     * Read from the component context in start and kept so the failure path can finish this same
     * activity.
     */
    public AdActivity activity;
    /**
     * Null until start succeeds in creating it; every handler below checks for null, and
     * onDestroyed clears it so later events are ignored.
     */
    public BannerPresenter presenter;

    @Override
    public final void start(ComponentContext componentContext, MainThreadCallback callback, JSONObject init) {
        try {
            // With no context there is nothing to report an error through, so the ad activity is
            // closed directly and start returns before anything is set up.
            if (componentContext == null) {
                TrackHelper.trackComponentContextNull("TemplateBannerComponent");
                ActivityFinishHelper.finishAdActivity();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] component context is null, return!");
                return;
            }
            VallaniaLog.logDuration(57);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] start (Refactored with MVP)");

            this.sceneParams = init;
            this.activity = (AdActivity) componentContext.get("activity");
            // Unboxes the stored value; a missing key or a non-Long value throws here, and the
            // catch below reports it under the internal-error code because its message matches
            // neither known text.
            long broadcastId = (long) componentContext.get("broadcast_id");

            if (activity == null) {
                throw new Exception("AdActivity not found or already destroyed");
            }

            AdResponse adResponse = (AdResponse) componentContext.get("show_ad");
            if (adResponse == null) {
                throw new Exception("adResponse is null");
            }

            // Reached only after both the activity and the ad response checks pass, so a failed
            // start never registers this component with the activity.
            activity.setActiveComponent(this, adResponse.isReleaseSupersededComponent());

            // 1. Create View (Default to Full Screen Container for templates)
            FullscreenBannerContainer container = new FullscreenBannerContainer(activity, broadcastId);

            // 2. Register Lifecycle Receiver
            // Ensure AdActivity forwards lifecycle events (onPause, onResume, onDestroy) to this component.
            if (container.lifecycleReceiver == null && activity != null) {
                // The receiver calls back into this component as its listener; storing it on the
                // container keeps it with the view it serves.
                AdActivityLifecycleReceiver receiver = new AdActivityLifecycleReceiver(broadcastId, this);
                container.lifecycleReceiver = receiver;
                receiver.register(receiver, activity.getApplicationContext());
            }

            // 3. Initialize Presenter
            presenter = new BannerPresenter(container, componentContext, adResponse, callback, init);

            // 4. Start Loading
            VallaniaLog.logDuration(58);
            presenter.startLoading();

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] Initialized successfully with MVP architecture");
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to load template banner", e2);

            try {
                String msg = e2.getMessage();
                // An exception with a null message is reported under its description instead.
                if (msg == null) {
                    msg = e2.toString();
                }
                if (msg != null) {
                    byte errorKind = -1;
                    // The message is matched by its string hash and then confirmed with equals, so
                    // only the two exact texts thrown above pick a specific kind; any other
                    // message keeps kind -1.
                    switch (msg.hashCode()) {
                        case -2098144223:
                            if (msg.equals("adResponse is null")) {
                                errorKind = 1;
                            }
                            break;
                        case 1675274253:
                            if (msg.equals("AdActivity not found or already destroyed")) {
                                errorKind = 0;
                            }
                    }

                    int errorCode;
                    // Example: a start with no activity throws the activity message, giving kind 0
                    // and the missing-activity code; a ClassCastException from the context keeps
                    // kind -1 and gets the internal-error code.
                    switch (errorKind) {
                        case 0:
                            errorCode = ComponentError.SHOW_FAILED_MISSING_ACTIVITY;
                            break;
                        case 1:
                            errorCode = ComponentError.SHOW_FAILED_AD_INVALID;
                            break;
                        default:
                            errorCode = ComponentError.SHOW_FAILED_INTERNAL_ERROR;
                    }

                    ComponentErrorHandler.reportError(componentContext, errorCode, msg);
                    // The stored activity is finished when it is still open; if it was never found
                    // or is already finishing, the helper closes the ad activity instead.
                    if (this.activity != null && !this.activity.isFinishing()) {
                        this.activity.finish();
                    } else {
                        ActivityFinishHelper.finishAdActivity();
                    }
                }
            } catch (Exception ex2) {
                // Errors while reporting or finishing are only tracked, so start does not throw to
                // its caller.
                TrackHelper.trackExecuteException(componentContext, ex2.getMessage());
            }
        }
    }

    @Override
    public final boolean handleBackPressed() {
        if (presenter != null) {
            try {
                // Back is acted on only once the close button is shown; before that the method
                // returns false without tracking anything.
                if (!presenter.closeButtonShown) {
                    return false;
                }
                TrackManager.getInstance().track(new TrackEventData(presenter.adContext, "close")
                        .put("close_type", "back_press")
                        .put("is_rewarded", Boolean.FALSE));
                // Completing the presenter's executor callback ends the banner step; when that
                // callback is absent the close is still tracked and true is returned.
                MainThreadCallback callback = presenter.executor;
                if (callback != null) {
                    callback.complete();
                }
                return true;
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [BannerPresenter] handleBackPressed Failed: ", e));
                return false;
            }
        }
        // With no presenter, such as before start succeeds or after onDestroyed, the method
        // returns true and does nothing.
        return true;
    }

    @Override
    public final void onCreated() {
        // No-op
    }

    @Override
    public final void onStarted() {
        // No-op
    }

    @Override
    public final void onResumed() {
        if (presenter != null && presenter.container != null) {
            // View handles internal pause/resume
            presenter.container.resumeAd();
        }
    }

    @Override
    public final void onPaused() {
        if (presenter != null && presenter.container != null) {
            presenter.container.pauseAd();
        }
    }

    @Override
    public final void onStopped() {
        // No-op
    }

    @Override
    public final void onDestroyed() {
        try {
            if (presenter != null) {
                // Destroying and then clearing the presenter makes a repeated onDestroyed, and any
                // later resume, pause or back press, do nothing.
                presenter.destroy();
                presenter = null;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] Component destroyed");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [TemplateBannerComponent] onDestroyed Failed: ", e));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        if (presenter != null) {
            try {
                // Only a real orientation change acts: for example, a stored portrait value and a
                // landscape config resume the container and store landscape, so a repeated
                // landscape event is skipped.
                if (presenter.orientation != config.orientation) {
                    if (presenter.container != null) {
                        presenter.container.resumeAd();
                    }
                    presenter.orientation = config.orientation;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [BannerPresenter] onConfigurationChanged Failed: ", e));
            }
        }
    }
}
