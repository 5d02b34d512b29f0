/*
 * Runs a template video ad. start reads the activity, broadcast id and ad response from the
 * component context, makes this component the activity's active component, builds a full-screen
 * video container and a VideoPlayPresenter over it, and starts playback. A back press closes the
 * ad through the presenter, either through its component context or by sending close and release
 * requests on its callback. When superseded, the presenter is torn down in separately guarded
 * steps and dropped. Failures in start are reported with an error code and the activity is
 * finished.
 */
package com.vallania.sdk.flow.components;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ComponentErrorHandler;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.components.helper.ActivityFinishHelper;
import com.vallania.sdk.flow.components.video.FullScreenVideoContainer;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeBinding;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.VideoHybridBridge;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.LinkedHashMap;

import org.json.JSONObject;

@SceneComponent("template_play")
public class TemplatePlayComponent extends BaseViewComponent {
    /**
     * Kept so the failure path in start can finish the same activity the ad was shown in.
     */
    public AdActivity activity;
    /**
     * Null until start succeeds and again after onSupersede, which makes the back-press handler do
     * nothing.
     */
    public VideoPlayPresenter presenter;

    @Override
    public final void start(ComponentContext componentContext, MainThreadCallback callback, JSONObject init) {
        try {
            // A null context leaves no way to report an error, so the ad activity is closed
            // directly and nothing else runs.
            if (componentContext == null) {
                TrackHelper.trackComponentContextNull("TemplatePlayComponent");
                ActivityFinishHelper.finishAdActivity();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] component context is null, return!");
            } else {
                VallaniaLog.logDuration(55);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePlayComponent] start (Refactored with MVP)");
                this.sceneParams = init;
                this.activity = (AdActivity)componentContext.get("activity");
                // Checked before the broadcast id is read, so a missing activity is reported with
                // the missing-activity code rather than as an unboxing failure.
                if (this.activity == null) {
                    throw new Exception("AdActivity not found or already destroyed");
                }

                // A missing or non-Long value throws here and is reported under the internal-error
                // code, since its message matches neither known text.
                long broadcastId = (long)componentContext.get("broadcast_id");
                AdResponse adResponse = (AdResponse)componentContext.get("show_ad");
                if (adResponse == null) {
                    throw new Exception("adResponse is null");
                }

                this.activity.setActiveComponent(this, adResponse.isReleaseSupersededComponent());
                // 1. Create View (Default to Full Screen Container for templates)
                FullScreenVideoContainer view = new FullScreenVideoContainer(this.activity);

                // 2. Initialize Presenter
                presenter = new VideoPlayPresenter(view, componentContext, adResponse, callback, init, broadcastId);

                // 3. Start Play
                VallaniaLog.logDuration(56);

                // Called only once the presenter exists; anything it throws is handled by the
                // catch below.
                presenter.startPlay();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePlayComponent] Initialized successfully with MVP architecture");
            }
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to play template", e2);

            try {
                String msg = e2.getMessage() != null ? e2.getMessage() : e2.toString();
                // Same mapping as the banner: the exact message texts select 30105 or 30106, and
                // anything else gets 30102. A null message is replaced by the exception's text.
                if (msg != null) {
                    byte errorKind = -1;
                    // Matching by hash and then equals means a message that only shares a hash
                    // with a known text still falls to the default.
                    switch(msg.hashCode()) {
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
                    switch(errorKind) {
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
                    // The stored activity is finished when still open; otherwise the helper closes
                    // the ad activity.
                    if (this.activity != null && !this.activity.isFinishing()) {
                        this.activity.finish();
                    } else {
                        ActivityFinishHelper.finishAdActivity();
                    }
                }
            } catch (Exception ex2) {
                // Failures while reporting or finishing are only tracked, not rethrown.
                TrackHelper.trackExecuteException(componentContext, ex2.getMessage());
            }
        }

    }

    @Override
    public final boolean handleBackPressed() {
        if (presenter != null) {
            try {
                // Until close is enabled, back does nothing and returns false.
                if (!presenter.closeEnabled) {
                    return false;
                }
                VideoHybridBridge hybridBridge = presenter.hybridBridge;
                if (hybridBridge != null) {
                    // The skip event reaches the hybrid page only when both the bridge and its
                    // progress tracker exist.
                    BridgeBinding binding = hybridBridge.progressTracker;
                    if (binding != null) {
                        LinkedHashMap eventParams = new LinkedHashMap<>();
                        eventParams.put("type", "skip");
                        binding.sendEvent("onOmEvent", eventParams);
                    }
                }
                BaseVideoView videoView = presenter.videoView;
                // OM skip tracking is sent only while playback has not completed, so leaving after
                // the video ends is not counted as a skip.
                if (videoView != null && !videoView.completed) {
                    OmsdkUtils.trackSkipped(presenter.componentContext);
                }
                presenter.suppressAnimations();
                // Passing null removes every pending callback and message on the presenter's
                // handler, so no queued step runs after the ad closes.
                presenter.handler.removeCallbacksAndMessages(null);
                ComponentContext presenterContext = presenter.componentContext;
                // With a component context, the reward flag is stored under reward_available
                // before closeAd, so later steps can read whether the reward was earned; this path
                // returns at once.
                if (presenterContext != null) {
                    presenterContext.put("reward_available", Boolean.valueOf(presenter.rewardGranted));
                    presenter.closeAd("back_press");
                    return true;
                }
                // Without a component context the close is signalled on the callback instead: a
                // video_event close request, then a release_player request, both carrying the
                // presenter's config, before resources are released and the ad finished.
                MainThreadCallback callback = presenter.callback;
                if (callback != null) {
                    ApiRequest videoEventRequest = new ApiRequest();
                    videoEventRequest.name = "video_event";
                    videoEventRequest.params.put("config", presenter.config);
                    videoEventRequest.params.put("video_event", VideoEventType.close);
                    callback.dispatch(videoEventRequest);
                    ApiRequest releaseRequest = new ApiRequest();
                    releaseRequest.name = "release_player";
                    releaseRequest.params.put("config", presenter.config);
                    presenter.callback.dispatch(releaseRequest);
                }
                presenter.releaseResources();
                presenter.finishAd("back_press");
                return true;
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [VideoPlayPresenter]  handleBackPressed Failed: ", e));
                // Any exception while closing is logged and the method returns false.
                return false;
            }
        }
        // With no presenter the method returns true and does nothing.
        return true;
    }

    @Override
    public final void onSupersede() {
        try {
            if (presenter == null) {
                return;
            }
            // Each teardown step has its own try, so a failure while suppressing animations or
            // clearing callbacks still lets destroy run.
            try {
                // 1. Suppress animations
                presenter.suppressAnimations();

                // 2. Clear lifecycle callbacks
                presenter.lifecycleCallbacks = null;
            } catch (Throwable e2) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [VideoPlayPresenter] destroyOnSupersede pre-clean Failed: ", e2));
            }
            try {
                // 3. Destroy presenter resources
                presenter.destroy();
            } catch (Throwable e2) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [VideoPlayPresenter] destroyOnSupersede destroy Failed: ", e2));
            }
            // Cleared even when destroy threw, so later back presses and supersede calls do
            // nothing.
            presenter = null;
        } catch (Throwable e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [TemplatePlayComponent] onSupersede Failed: ", e2));
        }
    }

}
