/*
 * Runs the "template_play" scene: it takes the activity, broadcast id and ad response from the
 * component context, builds a FullscreenVideoContainer and a VideoPlayPresenter over them, and
 * starts playback. Any failure is mapped to an error code from the exception message, reported,
 * the activity is finished, and the executor gets a failure result. Back presses go through the
 * presenter created by execute: they are consumed only once the presenter allows closing, and then
 * playback is torn down, reward state is recorded, a release_player state is dispatched and the ad
 * is closed.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AdErrorHandler;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.components.video.CountdownRunnable;
import com.vallania.sdk.flow.components.video.FullscreenVideoContainer;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

@SceneComponent("template_play")
public class TemplatePlayComponent extends BaseViewComponent {
    /**
     * Set from the context in execute and read again in the error path; it stays null when the
     * lookup failed, so that path then finishes nothing.
     */
    public AdActivity activity;
    /**
     * Shared between execute and handleBackPressed; it stays null until execute gets past all its
     * lookups.
     */
    public VideoPlayPresenter presenter;

    @Override
    public final void execute(ComponentContext context, CallbackWrapper executor, JSONObject sceneConfig) {
        try {
            if (context == null) {
                TrackHelper.trackComponentContextNull("TemplatePlayComponent");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] component context is null, return!");
                return;
            }

            // 1. Start timing
            VallaniaLog.logDuration(55);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePlayComponent] start (Refactored with MVP)");
            
            this.sceneJson = sceneConfig;
            // A context value of another type makes this cast throw ClassCastException, which the
            // catch below reports with the default internal-error code.
            activity = (AdActivity) context.get("activity");
            if (activity == null) {
                throw new Exception("AdActivity not found or already destroyed");
            }

            // Unboxing throws if "broadcast_id" is missing. That exception is caught, but its
            // message may be null, so the handling below describes it by its class name.
            long broadcastId = (long) context.get("broadcast_id");
            // Assigned before the ad response check, so the activity already refers to this
            // component even if a later step throws.
            activity.viewComponent = this;
            
            AdResponse adResponse = (AdResponse) context.get("show_ad");
            if (adResponse == null) {
                throw new Exception("adResponse is null");
            }

            // 2. Initialize UI View
            FullscreenVideoContainer view = new FullscreenVideoContainer(activity, context);
            
            // 3. Initialize Presenter (Core Logic)
            presenter = new VideoPlayPresenter(
                    view, 
                    context, 
                    adResponse, 
                    executor, 
                    sceneConfig, 
                    broadcastId
            );

            // 4. Start Playing
            VallaniaLog.logDuration(56);
            presenter.startPlay();
            
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePlayComponent] Initialized successfully with MVP architecture");

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to play template", e);
            
            // Centralized Error Handling
            try {
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                // An exception without a message is described by its class name and gets the
                // default code.
                if (msg != null) {
                    int errorCode = ComponentError.SHOW_FAILED_INTERNAL_ERROR; // Default
                    // The cases must match the exact texts thrown above; if either thrown message
                    // is reworded, that failure falls back to SHOW_FAILED_INTERNAL_ERROR.
                    switch (msg) {
                        case "adResponse is null":
                            errorCode = ComponentError.SHOW_FAILED_AD_INVALID;
                            break;
                        case "AdActivity not found or already destroyed":
                            errorCode = ComponentError.SHOW_FAILED_MISSING_ACTIVITY;
                            break;
                    }
                    AdErrorHandler.handle(context, errorCode, msg);
                    // Finishing is skipped when the activity was never found or is already
                    // finishing, so finish is not requested twice.
                    if (this.activity != null && !this.activity.isFinishing()) {
                        this.activity.finish();
                    }
                }
            } catch (Exception ex) {
                // Reached only when reporting or finishing itself threw; that second failure is
                // tracked as component_execute_exception with its message, and a failure to track
                // is only logged.
                String message = ex.getMessage();
                try {
                    TrackManager.getInstance().track(new TrackEventData(null, context, "component_execute_exception").add("describe", message));
                } catch (Exception trackError) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHelper]  trackExecuteException Failed: ", trackError));
                }
            }
            // Runs after the reporting block whatever happened inside it, so the executor gets a
            // failure with the generic internal-error code even when a more specific code went to
            // AdErrorHandler.
            handleResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "templatePlayComponent failed to play " + e.getMessage()), context);
        }
    }

    @Override
    public final boolean handleBackPressed() {
        // With no presenter, because execute failed before creating it, the back press is not
        // consumed, so the default handling can close the broken ad screen.
        if (presenter == null) return false;
        
        // While closing is not enabled, control falls through to return false, so the press is not
        // consumed here.
        try {
            // Back press is only handled once closing is enabled
            if (presenter.closeEnabled) {
                CountdownRunnable countdownRunnable = presenter.countdownRunnable;
                if (countdownRunnable != null) {
                    // The countdown is removed first, and removeCallbacksAndMessages(null) below
                    // then clears whatever else is still queued on that handler, including
                    // anything queued during stopPlayback.
                    presenter.handler.removeCallbacks(countdownRunnable);
                }
                presenter.stopPlayback();
                presenter.handler.removeCallbacksAndMessages(null);
                ComponentContext context = presenter.context;
                if (context != null) {
                    // The flag is written into the shared context before any skip event, so code
                    // reading the context sees it whether or not a reward was earned.
                    context.put("reward_available", Boolean.valueOf(presenter.rewardAvailable));
                    // A skip is reported only when no reward is available, as in a back press
                    // before the reward was reached.
                    if (!presenter.rewardAvailable) {
                        AdFlowManager flowManager = presenter.context.flowManager;
                        if (flowManager != null) {
                            flowManager.notifyEvent("adSkip", null);
                        }
                    }
                }
                CallbackWrapper executor = presenter.executor;
                if (executor != null) {
                    ComponentIntermediateState state = new ComponentIntermediateState();
                    state.action = "release_player";
                    // The scene config travels with the release_player action so the receiver
                    // knows which player configuration to release.
                    state.params.put("config", presenter.sceneConfig);
                    executor.dispatch(state);
                }
                presenter.closeAd("back_press");
                // Consumed here so the default back handling does not also run.
                return true;
            }
        } catch (Exception e) {
            // A failure part way through teardown is only logged, and the press then reports as
            // not consumed.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TemplatePlayComponent]  handleBackPressed Failed: ", e));
        }
        
        return false;
    }

}
