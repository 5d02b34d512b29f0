/*
 * Drives one video ad from container setup through playback, clicks and close, for both
 * banner-style and fullscreen containers. The constructor picks a container strategy, binds click
 * handling and, for fullscreen containers, registers for activity lifecycle callbacks. startPlay
 * then either records visibility metrics (banner video) or runs initPlayer, and both paths call
 * prepareVideoPlayer, which hands a parameter map of listener objects to the CallbackWrapper
 * rather than building a player here. Playback callbacks come back through handleResume,
 * handlePause, handleFirstFrame and handleVideoComplete, which forward typed
 * ComponentIntermediateState messages to that same executor when one is present. Timers share
 * mainHandler; both close paths clear it, send close and release_player states, and finish the
 * executor through trackCloseMetrics.
 */
package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.banner.DisplayType;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.model.CacheInfo;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingsResolver;
import com.vallania.sdk.base.common.setting.AdTypeSettings;
import com.vallania.sdk.base.common.util.AdErrorHandler;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.common.webview.WebViewValidator;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.endcard.EndCardWebViewComponent;
import com.vallania.sdk.base.common.video.view.AbstractVideoView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdvertiserInfo;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.api.VideoPlayerApiProvider;
import com.vallania.sdk.flow.components.AdActivityLifecycleReceiver;
import com.vallania.sdk.flow.components.helper.BannerCloseHelper;
import com.vallania.sdk.flow.components.helper.QuickClickHelper;
import com.vallania.sdk.flow.components.video.strategy.BannerVideoStrategy;
import com.vallania.sdk.flow.components.video.strategy.ContainerStrategy;
import com.vallania.sdk.flow.components.video.strategy.FullscreenVideoStrategy;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Acts as the click listener for every control view it binds and as the lifecycle listener for the
 * hosting activity, so one instance holds the playback state shared by both roles.
 */
public final class VideoPlayPresenter implements View.OnClickListener, AdActivityLifecycleReceiver.Listener {
    public final ComponentContext componentContext;
    public final AdResponse adResponse;
    /**
     * Starts at 1 and is overwritten from the ad response in startPlay; when it is 0, the
     * first_frame message is sent from trackVisibleMetrics or onResumed instead of waiting for the
     * player's first frame.
     */
    public int impStandard;
    public final CallbackWrapper executor;
    public final JSONObject config;
    public final VideoContainer adContainer;
    /**
     * Bound to the main looper so the countdown and reward runnables run on the UI thread; close
     * and destroy paths wipe every pending message on it.
     */
    public final Handler mainHandler;
    /**
     * Passed to AdActivityLifecycleReceiver so lifecycle callbacks can be matched to this ad's
     * activity.
     */
    public final long lifecycleId;
    public AdActivityLifecycleReceiver lifecycleReceiver;
    /**
     * Set by handlePause and cleared by handleResume; handleResume uses it to tell a fresh start
     * (video_start) from a resume (video_resume).
     */
    public boolean isPaused;
    /**
     * Starts true; initPlayer overrides it from the listener's flow state and toggleMute flips it.
     */
    public boolean isMuted;
    public int countdownSeconds;
    /**
     * Seconds of viewing before a reward; initPlayer and handleResume clamp it to the video
     * duration when it is non-positive or too large.
     */
    public int rewardTimeSeconds;
    public boolean isRewarded;
    public int videoDurationSeconds;
    public int playState;
    public long playStartTime;
    public long pauseStartTime;
    /**
     * Reported in the pause, resume, reward, progress and close events.
     */
    public long watchDuration;
    public float completionRate;
    public boolean isDestroyed;
    public AbstractVideoView videoView;
    public boolean rewardTracked;
    /**
     * Created in initPlayer only, so on the banner path it stays null and handleResume posts
     * nothing for it.
     */
    public CountdownRunnable progressTask;
    public RewardCountdownRunnable rewardCheckTask;
    public long actualVideoDuration;
    public DisclaimerPopup disclaimerPopup;
    /**
     * Guards handleFirstFrame so the first_frame message goes out at most once, however many of
     * the first-frame, visibility and resume triggers fire.
     */
    public boolean firstFrameSent;

    /**
     * SneakyThrows lets the checked exceptions thrown below leave the constructor without being
     * declared, so a failed setup aborts construction.
     */
    @SneakyThrows
    public VideoPlayPresenter(VideoContainer container,
                              ComponentContext componentContext,
                              AdResponse adResponse, CallbackWrapper executor,
                              JSONObject config,
                              long lifecycleId) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.impStandard = 1;
        this.firstFrameSent = false;
        this.isPaused = false;
        this.isMuted = true;
        this.isDestroyed = false;
        this.adContainer = container;
        this.componentContext = componentContext;
        this.adResponse = adResponse;
        this.executor = executor;
        this.config = config;
        this.lifecycleId = lifecycleId;
        // The first strategy that accepts the container prepares it
        List<ContainerStrategy> strategies = new ArrayList<>();
        strategies.add(new FullscreenVideoStrategy(adResponse));
        strategies.add(new BannerVideoStrategy(adResponse, componentContext));
        ContainerStrategy applicableStrategy = null;
        for (ContainerStrategy strategy : strategies) {
            if (strategy != null && strategy.isApplicable(container)) {
                applicableStrategy = strategy;
                break;
            }
        }

        // With no matching strategy the presenter cannot lay out the container, so construction
        // fails with the container's class name in the message.
        if (applicableStrategy == null) {
            throw new IllegalArgumentException("No strategy found for container: " + container.getClass().getSimpleName());
        }

        applicableStrategy.apply(container);
        // Runs after apply, so a null container only reaches this check if a strategy accepted it.
        if (container == null) {
            Exception e = new Exception("container is null!");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TemplatePlayComponent] registerControlView Failed: ", e));
            throw e;
        }
        try {
            // Banner containers bind their own named views, while fullscreen containers bind
            // through the VideoContainer getters and also get a disclaimer; a missing root view in
            // either case aborts construction.
            if (container instanceof BannerVideoContainer) {
                BannerVideoContainer bannerVideoContainer = (BannerVideoContainer) container;
                if (bannerVideoContainer.rootView != null) {
                    bindTemplateClicks(bannerVideoContainer);
                } else {
                    throw new Exception("rootView is null!");
                }
            } else if (container instanceof FullscreenVideoContainer) {
                View rootView = container.getAdView();
                if (rootView != null) {
                    initDisclaimer(rootView, (FullscreenVideoContainer) container);
                    bindContainerClicks(rootView);
                } else {
                    throw new Exception("rootView is null!");
                }
            } else {
                // Any other container type is only logged and leaves its views without click
                // handling.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePlayComponent] container is invalid!");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TemplatePlayComponent] registerControlView Failed: ", e));
            throw e;
        }

        // For banner video ads the close and call-to-action views are published in the shared
        // component context so other components can reach them by key.
        if (adResponse != null && adContainer != null && componentContext != null) {
            if (adResponse.isBannerVideoAdType()) {
                componentContext.put("closeView", adContainer.getCloseView());
                componentContext.put("ctaView", adContainer.getCardView());
            }
        }

        try {
            // Only fullscreen containers get lifecycle callbacks; a registration failure is logged
            // but does not fail construction, leaving onResumed and onDestroyed uncalled for this
            // ad.
            if (adContainer != null && adContainer instanceof FullscreenVideoContainer) {
                Context context = AppContextHolder.getInstance().getContext();
                if (context != null) {
                    lifecycleReceiver = new AdActivityLifecycleReceiver(lifecycleId, this);
                    lifecycleReceiver.register(lifecycleReceiver, context);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [BannerVideoComponent] registerLifecycleReceiver Failed: ", e));
        }
    }

    /**
     * The card and video container go through QuickClickHelper while close, volume and logo views
     * get a plain listener; each view is skipped when absent.
     */
    public final void bindContainerClicks(View rootView) {
        if (adContainer == null) return;
        if (adContainer.getCloseView() != null) {
            ((View) adContainer.getCloseView()).setOnClickListener(this);
        }
        if (adContainer.getVolumeView() != null) {
            adContainer.getVolumeView().setOnClickListener(this);
        }
        if (adContainer.getCardView() != null) {
            QuickClickHelper.bindClickListener(adContainer.getCardView(), this);
        }
        if (adContainer.getVideoContainer() != null) {
            QuickClickHelper.bindClickListener(adContainer.getVideoContainer(), this);
        }
        if (adContainer.getLogoView() != null) {
            adContainer.getLogoView().setOnClickListener(this);
        }
    }

    /**
     * Binds every optional view of a banner template to this presenter, so onClick must recognise
     * each of their view ids.
     */
    public final void bindTemplateClicks(BannerVideoContainer container) {
        if (container == null) {
            return;
        }
        if (container.closeView != null) {
            container.closeView.setOnClickListener(this);
        }
        if (container.notInterestedView != null) {
            container.notInterestedView.setOnClickListener(this);
        }
        if (container.rootView != null) {
            container.rootView.setOnClickListener(this);
        }
        if (container.container != null) {
            QuickClickHelper.bindClickListener(container.container, this);
        }
        if (container.logoView != null) {
            container.logoView.setOnClickListener(this);
        }
        if (container.closeReasonView != null) {
            container.closeReasonView.setOnClickListener(this);
        }
        if (container.adLabelView != null) {
            container.adLabelView.setOnClickListener(this);
        }
        if (container.adChoicesView != null) {
            container.adChoicesView.setOnClickListener(this);
        }
        if (container.cardView != null) {
            QuickClickHelper.bindClickListener(container.cardView, this);
        }
        if (container.overlayView != null) {
            container.overlayView.setOnClickListener(this);
        }
    }

    /**
     * Banner video entry point from startPlay: reports how long the ad took to become visible, may
     * send first_frame early, then prepares the player and applies the banner close settings.
     */
    public final void trackVisibleMetrics() {
        long loadStartTime = 0;
        try {
            if (componentContext != null) {
                // If loadStartTime is missing, unboxing the null Long throws; the catch below then
                // logs and skips the view_visible event, but the rest of this method still runs.
                loadStartTime = (Long) componentContext.get("loadStartTime");
            }

            double visibilityThreshold = AdTypeSettings.instance.getConfig().visibilityThreshold;
            long visibilityDuration = AdTypeSettings.instance.getConfig().visibilityDuration;

            // The duration is time elapsed since the stored load start, for example 1,500 ms when
            // loading began at 10,000 and this runs at 11,500.
            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext, "view_visible")
                    .putExtra("duration", (SystemClock.elapsedRealtime() - loadStartTime))
                    .putParam("visibility_threshold", visibilityThreshold)
                    .putParam("visibility_duration", visibilityDuration));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] tracVisibleMetrics Failed: ", e));
        }

        // With impStandard 0 the impression is counted as soon as the banner is visible, so
        // first_frame is sent here instead of from the player.
        if (impStandard == 0) {
            if (executor != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] callback by onFirstFrame!");
                handleFirstFrame();
                trackImpStandard(impStandard);
            }
        }

        // Runs after the first-frame check, so when impStandard is 0 the first_frame message
        // precedes prepare_player.
        prepareVideoPlayer();

        BannerCloseHelper.applyCloseConfig(componentContext, adContainer, mainHandler);
    }

    /**
     * Builds the player's parameter map and sends it as a prepare_player message; the presenter
     * never creates the player view itself, it only receives callbacks through the listener
     * objects it passes.
     */
    public final void prepareVideoPlayer() {
        TrackingApiProvider.invokeTracking(componentContext, "trackAdLoad");
        try {
            if (adResponse != null) {
                VideoResponse videoAdm = adResponse.getVideoResponse();
                if (videoAdm != null) {
                    if (videoAdm.getIcon() != null) {
                        Icon[] icons = videoAdm.getIcon();
                        // Only the first icon is considered; an ad-choice view-tracking message is
                        // sent only if it has a non-empty view-tracking URL.
                        if (icons != null && icons.length > 0) {
                            Icon icon = icons[0];
                            if (icon != null && !TextUtils.isEmpty(icon.getViewTracking())) {
                                if (executor != null) {
                                    ComponentIntermediateState state =
                                            new ComponentIntermediateState();
                                    state.type = "ad_choice_view_track";
                                    state.extras.put("config", config);
                                    executor.send(state);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] trackingViewTrack Failed: ", e));
        }

        VallaniaLog.logDuration(64);

        try {
            HashMap<String, Object> playerParams = new HashMap();
            if (adContainer != null) {
                playerParams.put("containerView", adContainer.getVideoContainer());
            }
            VallaniaLog.logDuration(65);
            playerParams.put("isMute", isMuted);
            // Each listener wraps this presenter, which is how progress, state changes, errors and
            // the first frame reach the handle methods here.
            playerParams.put("progressListener", new ProgressListener(this));
            playerParams.put("stateChangeListener", new StateChangeListener(this));
            playerParams.put("errorListener", new VideoErrorListener(this));
            playerParams.put("firstFrameListener", new FirstFrameListener(this));
            // Banner video ads ask for surface type 0 and every other ad type for 1.
            if (adResponse != null && adResponse.isBannerVideoAdType()) {
                playerParams.put("surfaceType", 0);
            } else {
                playerParams.put("surfaceType", 1);
            }

            // Reported before prepare_player is sent, so the video_prepare event comes ahead of
            // any player callback.
            trackVideoPrepare(adResponse);

            if (executor != null) {
                ComponentIntermediateState startState = new ComponentIntermediateState();
                startState.type = "prepare_player";
                startState.extras.put("config", config);
                startState.extras.put("playerParams", playerParams);
                executor.send(startState);
            }

            VallaniaLog.logDuration(69);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] initVideoPlayer Failed: ", e));
        }
    }

    public final void trackVideoPrepare(AdResponse adResponse) {
        if (adResponse == null) {
            return;
        }
        try {
            CacheInfo asset =
                    FileCache.getCacheInfo(adResponse.getMediaFile());
            // Stays empty when the media file has no cache entry, so video_type is blank for
            // uncached videos.
            String videoType = "";
            if (asset != null) {
                videoType = asset.fileType;
            }
            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                    "video_prepare")
                    .putExtra("video_url", adResponse.getMediaFile())
                    .putParam("video_type", videoType));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] trackVideoPrepare Failed: ", e));
        }
    }

    /**
     * Called when playback starts or resumes: restarts the play clock, starts measurement on the
     * view that matches the ad type, reports start or resume, and reposts the timers.
     */
    public final void handleResume() {
        long currentTime = SystemClock.elapsedRealtime();

        playStartTime = currentTime;

        if (adContainer != null) {
            if (adResponse != null && adResponse.isBannerVideoAdType()) {
                OmsdkUtils.startOmsdk(componentContext, adContainer.getAdView());
            } else {
                OmsdkUtils.startOmsdk(componentContext, adContainer.getVideoContainer());
            }
        }
        // Not paused means a fresh start, so the stored duration is refreshed from the player; for
        // example 15,200 ms rounds up to 16 seconds, and a reward time of 0 or 30 would then be
        // cut to 16.
        if (!isPaused) {
            long duration = videoView != null ? videoView.getDuration() : 0;
            int durationInSeconds = (int) Math.ceil(duration / 1000.0);
            if (durationInSeconds != videoDurationSeconds) {
                videoDurationSeconds = durationInSeconds;
                // This clamp applies to any ad type with a response, unlike the one in initPlayer,
                // which is limited to reward ads.
                if (adResponse != null
                        && (adResponse.getRewardTime() <= 0
                        || adResponse.getRewardTime() > videoDurationSeconds)) {
                    rewardTimeSeconds = videoDurationSeconds;
                }
            }

            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                    "video_start")
                    .putParam("actual_video_duration", duration)
                    .putExtra("is_muted", isMuted)
                    .putParam("orientation", adResponse == null ? 1 :
                            adResponse.getOrt()));
        }
        if (isPaused) {
            isPaused = false;

            // Pause duration is the new play start minus the last pause start, for example 8,000 −
            // 5,000 = 3,000 ms.
            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                    "video_resume")
                    .putParam("watch_duration", watchDuration)
                    .putParam("pause_duration", (playStartTime - pauseStartTime)));

            OmsdkUtils.pauseOrResumeOmsdk(componentContext, false);

            if (executor != null) {
                ComponentIntermediateState endState = new ComponentIntermediateState();
                endState.type = "video_event";
                endState.extras.put("config", config);
                endState.extras.put("video_event", VideoEventType.resume);
                executor.send(endState);
            }
        }
        // A start video_event is sent on every call, including after a resume message, so
        // consumers see resume followed by start.
        if (executor != null) {
            ComponentIntermediateState endState = new ComponentIntermediateState();
            endState.type = "video_event";
            endState.extras.put("config", config);
            endState.extras.put("video_event", VideoEventType.start);
            executor.send(endState);
        }
        // Removing before posting keeps at most one copy of each timer queued when resume fires
        // repeatedly.
        if (progressTask != null) {
            mainHandler.removeCallbacks(progressTask);
            mainHandler.post(progressTask);
        }
        if (adResponse != null && adResponse.isRewardAdType() && rewardCheckTask != null) {
            mainHandler.removeCallbacks(rewardCheckTask);
            mainHandler.post(rewardCheckTask);
        }
    }

    /**
     * Records when the pause began so handleResume can compute the pause duration, and marks the
     * state paused so the next resume is not treated as a fresh start.
     */
    public final void handlePause() {
        long currentTime = SystemClock.elapsedRealtime();
        pauseStartTime = currentTime;

        isPaused = true;

        TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                "video_pause")
                .putParam("watch_duration", watchDuration));

        if (executor != null) {
            ComponentIntermediateState endState = new ComponentIntermediateState();
            endState.type = "video_event";
            endState.extras.put("config", config);
            endState.extras.put("video_event", VideoEventType.pause);
            executor.send(endState);
        }
        // Measurement is paused only for an unfinished video; a pause after completion leaves it
        // alone.
        if (videoView != null && !videoView.completed) {
            OmsdkUtils.pauseOrResumeOmsdk(componentContext, true);
        }
    }

    /**
     * On completion reward ads become rewarded and dispatch adReward; every ad then reports 100
     * percent progress, dispatches onVideoComplete and finishes the executor after sending the
     * complete event.
     */
    public final void handleVideoComplete() {
        if (adResponse != null && adResponse.isRewardAdType()) {
            isRewarded = true;
            if (componentContext != null) {
                componentContext.put("reward_available", true);
                if (componentContext.listener != null) {
                    componentContext.listener.dispatchCallback("adReward", null);
                }
            }
            // trackReward reports only once per presenter, so a second completion does not send a
            // second reward event.
            trackReward();
        }

        TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                "video_progress")
                .putExtra("progress", 100)
                .putParam("actual_video_duration", actualVideoDuration)
                .putParam("watch_duration", watchDuration));

        if (componentContext != null) {
            // Written again for all ad types, so non-reward ads publish false unless a reward was
            // set earlier.
            componentContext.put("reward_available", isRewarded);
            if (componentContext.listener != null) {
                componentContext.listener.dispatchCallback("onVideoComplete", null);
            }
        }
        if (executor != null) {
            ComponentIntermediateState endState = new ComponentIntermediateState();
            endState.type = "video_event";
            endState.extras.put("config", config);
            endState.extras.put("video_event", VideoEventType.complete);
            executor.send(endState);
            // finish is called after the complete message is sent, so that message is not lost.
            executor.finish();
        }
    }

    public final void handleVideoRelease() {
        try {
            if (executor != null) {
                ComponentIntermediateState startState = new ComponentIntermediateState();
                startState.type = "release_player";
                startState.extras.put("config", config);
                executor.send(startState);
            }

            // Reports wall-clock disappearance time and how long since the last play start, for
            // example 20,000 ms if the last start was 20 seconds ago.
            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                    "2000146")
                    .putExtra("video_disappear_time", System.currentTimeMillis())
                    .putExtra("video_duration", SystemClock.elapsedRealtime() - playStartTime));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] handleVideoRelease Failed: ", e));
        }
    }

    /**
     * Acts only on fullscreen containers: shows the close button, then finishes the hosting
     * activity unless it is already finishing.
     */
    public final void closeBannerActivity() {
        try {
            if (adContainer != null
                    && adContainer instanceof FullscreenVideoContainer) {
                adContainer.showCloseButton();
                final Activity activity =
                        ((FullscreenVideoContainer)
                                adContainer).activity;
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [BannerVideoContainer] showCloseButtonAndFinishActivity Failed: ", e));
        }
    }

    public final void trackImpStandard(int impStandard) {
        try {
            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                    "imp_standard")
                    .putParam("imp_standard", impStandard));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] trackImpStandard Failed: ", e));
        }
    }

    /**
     * The tracked flag is set before the event is built, so a failure below still blocks any
     * retry; reward details are added only when the flow model yields a unit id.
     */
    public final void trackReward() {
        try {
            if (!rewardTracked) {
                rewardTracked = true;
                // A null component context or ad response throws here or below and is only logged,
                // so no reward event is sent.
                AdFlowModel flowModel = (AdFlowModel)
                        (componentContext.get("default_ad_model"));
                String unitId = "";
                AdType adType = null;
                if (flowModel != null) {
                    unitId = flowModel.getUnitId();
                    adType = AdType.from(flowModel.adTypeCode);
                }
                if (TextUtils.isEmpty(unitId)) {
                    TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                            "reward")
                            .putParam("watch_duration", watchDuration)
                            .putParam("reward_time", adResponse.getRewardTime()));
                } else {
                    // The unit setting is looked up three times, once for each of the reward id,
                    // name and amount extras.
                    TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                            "reward")
                            .putParam("watch_duration", watchDuration)
                            .putParam("reward_time", adResponse.getRewardTime())
                            .putExtra("reward_id", AdSettingsResolver.instance.getAdUnitSetting(adType, unitId).rewardId)
                            .putExtra("reward_name", AdSettingsResolver.instance.getAdUnitSetting(adType, unitId).rewardName)
                            .putExtra("reward_amount", AdSettingsResolver.instance.getAdUnitSetting(adType, unitId).rewardAmount));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] trackReward Failed: ", e));
        }
    }

    /**
     * Close from the banner not-interested path: reports a skip if the video had not finished,
     * ends the banner measurement session, stops all timers, reports the close and asks for the
     * player to be released.
     */
    public final void handleCloseClick() {
        try {
            if (videoView != null && !videoView.completed) {
                OmsdkUtils.reportSkipped(componentContext);
            }
            if (adResponse != null && adResponse.isBannerVideoAdType()) {
                OmsdkUtils.finishSession(componentContext);
            }
            if (progressTask != null) {
                mainHandler.removeCallbacks(progressTask);
            }
            // Clears every pending runnable and message on the shared handler, including the
            // reward check, so no countdown or reward fires after close.
            mainHandler.removeCallbacksAndMessages(null);
            if (componentContext != null) {
                // Only reward ads publish reward_available and dispatch adSkip here, and only when
                // no reward was earned.
                if (adResponse != null && adResponse.isRewardAdType()) {
                    componentContext.put("reward_available", isRewarded);
                    if (!isRewarded && componentContext.listener != null) {
                        componentContext.listener.dispatchCallback("adSkip", null);
                    }
                }
            }
            if (executor != null) {
                ComponentIntermediateState endState = new ComponentIntermediateState();
                endState.type = "video_event";
                endState.extras.put("config", config);
                endState.extras.put("video_event", VideoEventType.close);
                executor.send(endState);

                ComponentIntermediateState startState = new ComponentIntermediateState();
                startState.type = "release_player";
                startState.extras.put("config", config);
                executor.send(startState);
            }
            trackCloseMetrics("button_click");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] handleCloseClick Failed: ", e));
        }
    }

    /**
     * Flips the mute state, reports it, applies it to the container and the player, and then
     * mirrors it to the measurement provider.
     */
    public final void toggleMute() {
        try {
            isMuted = !isMuted;
            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                    "m_sound_click")
                    .putExtra("is_muted", isMuted));
            adContainer.setMuted(isMuted);
            if (executor != null) {
                ComponentIntermediateState endState = new ComponentIntermediateState();
                endState.type = "video_mute";
                endState.extras.put("config", config);
                endState.extras.put("isMute", isMuted);
                endState.extras.put("video_event",
                        isMuted ? VideoEventType.mute : VideoEventType.unmute);
                executor.send(endState);
            }
        } catch (Exception e) {
            // Any failure, such as a missing container, forces the muted state rather than leaving
            // a half-applied toggle.
            isMuted = true;
        }
        ComponentContext context = componentContext;
        // Read after the try block so the measurement provider gets the final value, including the
        // forced mute after a failure.
        boolean muted = isMuted;
        if (context != null) {
            try {
                OMSDKApiProvider omsdkProvider = (OMSDKApiProvider) context.get("om_sdk");
                if (omsdkProvider != null) {
                    omsdkProvider.execute("setMuteState", Boolean.valueOf(muted), null, null, true, null);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only interstitial-video and reward ads with disclaimer data show it; clicking the disclaimer
     * layout toggles the popup.
     */
    public final void initDisclaimer(View rootView, FullscreenVideoContainer container) {
        try {
            if (adResponse == null) {
                return;
            }
            if (adResponse.isInterstitialVideoType() || adResponse.isRewardAdType()) {
                if (adResponse.getDisclaimer() != null) {
                    final View llDisclaimer = container.disclaimerLayout;
                    final DisclaimerView disclaimerView =
                            container.disclaimerView;
                    if (disclaimerView != null) {
                        // Orientation value 2 gets white text and every other value gets grey.
                        int disclaimerTextColor = adResponse.getOrt() == 2
                                ? (Color.WHITE)
                                : (Color.parseColor("#8C8C8C"));
                        disclaimerView.show(rootView,
                                adResponse.getDisclaimer().title,
                                adResponse.getDisclaimer().content,
                                disclaimerTextColor);
                    }
                    if (llDisclaimer != null) {
                        llDisclaimer.setVisibility(View.VISIBLE);
                        llDisclaimer.setOnClickListener(this::showDisclaimerPopup);
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> initDisclaimer Failed: ", e));
        }
    }

    /**
     * Close from the fullscreen close button; unlike handleCloseClick it also dismisses the
     * disclaimer popup, and it writes reward_available and may dispatch adSkip for every ad type.
     */
    public final void handleAdClose() {
        if (videoView != null && !videoView.completed) {
            OmsdkUtils.reportSkipped(componentContext);
        }
        dismissDisclaimerPopup();
        if (progressTask != null) {
            mainHandler.removeCallbacks(progressTask);
        }
        mainHandler.removeCallbacksAndMessages(null);
        if (componentContext != null) {
            componentContext.put("reward_available", isRewarded);
            if (!isRewarded && componentContext.listener != null) {
                componentContext.listener.dispatchCallback("adSkip", null);
            }
        }
        if (executor != null) {
            ComponentIntermediateState endState = new ComponentIntermediateState();
            endState.type = "video_event";
            endState.extras.put("config", config);
            endState.extras.put("video_event", VideoEventType.close);
            executor.send(endState);

            ComponentIntermediateState startState = new ComponentIntermediateState();
            startState.type = "release_player";
            startState.extras.put("config", config);
            executor.send(startState);
        }
        // Reports the close and finishes the executor after the close and release_player messages
        // are queued.
        trackCloseMetrics("button_click");
    }

    public final void handleAdvertisersChoicesClick() {
        try {
            if (executor != null) {
                ComponentIntermediateState endState = new ComponentIntermediateState();
                endState.type = "ad_choice_click";
                endState.extras.put("config", config);
                executor.send(endState);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] handleAdvertisersChoicesClick Failed: ", e));
        }
    }

    /**
     * Sends first_frame once; for full video ads the end-card parameters and web view load start
     * time are stored first, so whoever handles first_frame can find them.
     */
    public final void handleFirstFrame() {
        try {
            if (firstFrameSent) {
                return;
            }
            if (executor == null) {
                return;
            }

            if (componentContext != null && adResponse != null) {
                if (adResponse.isFullVideoType()) {
                    // Stores null when no valid end card exists, which downstream code must
                    // tolerate.
                    componentContext.put("webViewParams", buildEndCardParams());
                    componentContext.put("web_view_load_start_time", SystemClock.elapsedRealtime());
                }
            }

            CallbackWrapper callback = executor;
            ComponentIntermediateState state = new ComponentIntermediateState();
            state.type = "first_frame";
            state.extras.put("config", config);
            callback.send(state);
            // Set only after the send succeeds, so a send that throws leaves the next trigger free
            // to retry.
            firstFrameSent = true;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TemplatePlayComponent]  firstFrame Failed: ", e));
        }
    }

    /**
     * Works as a toggle: a visible popup is dismissed, otherwise a new one is created and shown at
     * the clicked view.
     */
    public final void showDisclaimerPopup(View anchor) {
        Context context = anchor.getContext();
        final AdvertiserInfo disclaimer = adResponse.getDisclaimer();
        try {
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss();
                return;
            }
            disclaimerPopup = new DisclaimerPopup(context, disclaimer);
            disclaimerPopup.showAtAnchor(anchor);
        } catch (Exception e) {
        }
    }

    /**
     * Called on stop, destroy and close so a popup does not outlive the ad; errors are ignored.
     */
    public final void dismissDisclaimerPopup() {
        try {
            if (disclaimerPopup != null) {
                disclaimerPopup.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the web view parameters for the end card only when the response holds a companion
     * with a non-empty template URL that passes WebViewValidator; any missing piece yields null.
     */
    public final HashMap buildEndCardParams() {
        if (adResponse == null) {
            return null;
        }
        VideoResponse videoAdm = adResponse.getVideoResponse();
        if (videoAdm == null) {
            return null;
        }
        Companion companion = videoAdm.getCompanion();
        if (companion == null) {
            return null;
        }
        if (componentContext == null) {
            return null;
        }
        final String resource = companion.getEndCardTemplateUrl();
        if (!TextUtils.isEmpty(resource) && WebViewValidator.isValid(resource)) {
            HashMap<String, Object> p = new HashMap<>();
            p.put("urlParams", resource);
            p.put("mraidParams", companion.getEndCardMraid());
            p.put("displayTypeParams", DisplayType.END_CARD);
            EndCardWebViewComponent component = new EndCardWebViewComponent(companion, adResponse, componentContext);
            p.put("listenerParams", component);
            return p;
        }
        return null;
    }

    /**
     * Entry point for playback: a missing context is tracked and ignored, a missing response is
     * reported as an invalid-ad show failure, otherwise banner video goes through visibility
     * tracking and all other ads through initPlayer.
     */
    public final void startPlay() {
        try {
            if (componentContext == null) {
                TrackHelper.trackComponentContextNull("VideoPlayPresenter");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [VideoPlayPresenter] component context is null, return!");
                return;
            }
            VallaniaLog.logDuration(59);
            if (adResponse == null) {
                AdErrorHandler.notifyError(componentContext,
                        ComponentError.createCustomMsg(ComponentError.SHOW_FAILED_AD_INVALID,
                                "adResponse is null"));
                return;
            }
            // Read before either path runs, because both trackVisibleMetrics and onResumed check
            // it.
            impStandard = adResponse.getImpStandard();
            if (adResponse.isBannerVideoAdType()) {
                trackVisibleMetrics();
            } else {
                VallaniaLog.logDuration(60);
                initPlayer();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to start play", e);
            throw e;
        }
    }

    /**
     * Sets mute from the flow state, applies orientation, loads countdown, reward time and
     * duration, prepares the player, and only then creates the timers that handleResume posts.
     */
    public final void initPlayer() {
        // A missing flow state counts as 0, which starts the video muted
        int flowState = 0;
        try {
            flowState = componentContext != null && componentContext.listener != null
                    ? componentContext.listener.flowState
                    : 0;
        } catch (Exception e) {
        }
        // Flow state 1 plays with sound; 0 and every other value start muted.
        if (flowState == 0) {
            isMuted = true;
        } else {
            isMuted = flowState != 1;
        }
        if (adContainer != null) {
            if (adContainer.shouldApplyOrientation() && adResponse != null) {
                adContainer.setOrientation(adResponse.getOrt());
            }
            adContainer.setMuted(isMuted);
        }
        if (adResponse != null) {
            countdownSeconds = adResponse.getCountdown();
            rewardTimeSeconds = adResponse.getRewardTime();
            videoDurationSeconds = adResponse.getVideoDuration();
            if (adResponse.isRewardAdType()) {
                // A reward time of 0 or above the duration falls back to the full duration, for
                // example reward 0 with a 30-second video gives 30.
                if (adResponse.getRewardTime() <= 0
                        || adResponse.getRewardTime() > videoDurationSeconds) {
                    rewardTimeSeconds = videoDurationSeconds;
                }
            }
        }

        VallaniaLog.logDuration(61);

        prepareVideoPlayer();
        VallaniaLog.logDuration(62);

        // Timers are built after prepare_player is sent, so a resume callback arriving before this
        // point finds them null and posts nothing.
        progressTask = new CountdownRunnable(this);
        rewardCheckTask = new RewardCountdownRunnable(this);
    }

    /**
     * Dispatches by view id across both banner and fullscreen layouts; any failure is logged and
     * swallowed so a click cannot crash the host.
     */
    @Override
    public final void onClick(View v) {
        try {
            int id = v.getId();
            // The banner close button does not close the ad; it reports a first close and shows
            // the close-reason panel.
            if (id == R.id.banner_close) {
                try {
                    TrackEventData eventData = new TrackEventData(
                            adResponse,
                            componentContext,
                            "banner_first_close");
                    TrackManager.getInstance().trackEvent(eventData);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [BannerVideoComponent] trackBannerContainerCreateSuccess Failed: " + e);
                }
                try {
                    if (adContainer != null) {
                        adContainer.showCloseReason();
                    }
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            ErrorFormatter.format("    >> [VideoPlayPresenter] onViewClick Failed: ", e));
                }
            } else if (id == R.id.tv_close_not_interested) {
                if (adContainer != null) {
                    adContainer.onNotInterested();
                }
                handleCloseClick();
            } else if (id == R.id.banner_card_view) {
                trackAdClick();
                trackClickEvent("template_click");
            } else if (id == R.id.banner_video_container) {
                float x = adResponse != null ? 0 : 0;
                float y = adResponse != null ? 0 : 0;
                trackAdClick();
                TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                        "click_player")
                        .putExtra("x", x)
                        .putExtra("y", y));
                trackClickEvent("template_click");
                OmsdkUtils.reportClick(componentContext);
            } else if (id == R.id.banner_right_top_logo) {
                trackClickEvent("dravivan_choice_click");
            } else if (id == R.id.banner_advertisers_choices) {
                handleAdvertisersChoicesClick();
            } else if (id == R.id.rela_main) {
                trackAdClick();
                trackClickEvent("template_click");
            } else if (id == R.id.banner_ad_label) {
                trackAdClick();
                trackClickEvent("template_click");
            } else if (id == R.id.iv_close_reason_back) {
                if (adContainer instanceof BannerVideoContainer) {
                    final BannerVideoContainer container =
                            (BannerVideoContainer) adContainer;
                    if (container.closeReasonMask != null) {
                        container.closeReasonMask.setVisibility(View.GONE);
                    }
                    if (container.closeReasonView != null) {
                        container.closeReasonView.setVisibility(View.GONE);
                    }
                }
            } else if (id == R.id.ad_close) {
                handleAdClose();
            } else if (id == R.id.volume_fra) {
                toggleMute();
            } else if (id == R.id.card_view) {
                trackAdClick();
                trackClickEvent("template_click");
            } else if (id == R.id.container_video_view) {
                float x = adResponse != null ? 0 : 0;
                float y = adResponse != null ? 0 : 0;
                trackAdClick();
                TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                        "click_player")
                        .putExtra("x", x)
                        .putExtra("y", y));
                trackClickEvent("template_click");
                OmsdkUtils.reportClick(componentContext);
            } else if (id == R.id.vallania_icon) {
                trackClickEvent("dravivan_choice_click");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] onViewClick Failed: ", e));
        }
    }

    @Override
    public final void onCreated() {
    }

    @Override
    public final void onStarted() {
    }

    /**
     * Fullscreen ads with impStandard 0 count the impression on activity resume; handleFirstFrame
     * ignores repeats, but the imp_standard event is reported on every resume.
     */
    @Override
    public final void onResumed() {
        if (impStandard == 0) {
            if (executor != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [VideoPlayPresenter] callback by onActivityResumed!");
                handleFirstFrame();
                trackImpStandard(impStandard);
            }
        }
    }

    @Override
    public final void onPaused() {
    }

    @Override
    public final void onStopped() {
        dismissDisclaimerPopup();
    }

    /**
     * Tears down the ad: dismisses the popup, cancels timers, asks the shared VideoPlayer provider
     * to release, unregisters lifecycle callbacks and asks for the web view to be destroyed.
     */
    @Override
    public final void onDestroyed() {
        dismissDisclaimerPopup();
        mainHandler.removeCallbacksAndMessages(null);
        ApiProvider apiProvider =
                ApiRegistry.instance.getApiProvider("VideoPlayer");
        if (apiProvider instanceof VideoPlayerApiProvider) {
            ((VideoPlayerApiProvider) apiProvider).execute(
                    "release", null, null, componentContext, false, null);
        }
        if (lifecycleReceiver != null) {
            lifecycleReceiver.unregister(lifecycleReceiver);
            // Cleared after unregistering so a second destroy call does not unregister again.
            lifecycleReceiver = null;
        }
        if (executor != null) {
            if (config != null) {
                ComponentIntermediateState state =
                        new ComponentIntermediateState();
                state.type = "destroy_web_view";
                state.extras.put("config", config);
                executor.send(state);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(
            Configuration newConfig) {
    }

    /**
     * Dispatches adClick to the listener and records the click start time; a null context means
     * nothing is reported.
     */
    public final void trackAdClick() {
        try {
            if (componentContext == null) {
                return;
            }
            if (componentContext.listener != null) {
                componentContext.listener.dispatchCallback("adClick", null);
            }
            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext, "click_start")
                    .putExtra("click_start_time", System.currentTimeMillis()));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] Failed send ad click: ", e));
        }
    }

    /**
     * The choice-icon click id is sent plain, while every other click id carries an
     * AdClickListener in progress so the receiver can report back.
     */
    public final void trackClickEvent(String clickId) {
        try {
            if (clickId.equals("dravivan_choice_click")) {
                if (executor != null) {
                    ComponentIntermediateState sentState = new ComponentIntermediateState();
                    sentState.type = clickId;
                    sentState.extras.put("config", config);
                    executor.send(sentState);
                }
            } else {
                if (executor != null) {
                    ComponentIntermediateState sentState = new ComponentIntermediateState();
                    sentState.type = clickId;
                    sentState.extras.put("config", config);
                    sentState.progress = new AdClickListener(this);
                    executor.send(sentState);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] trackingClick Failed: ", e));
        }
    }

    /**
     * Finishes the executor before reporting, so the close event is sent even if earlier messages
     * are still pending.
     */
    public final void trackCloseMetrics(String closeType) {
        try {
            if (executor != null) {
                executor.finish();
            }
            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext,
                    "close")
                    .putExtra("close_type", closeType)
                    .putExtra("is_rewarded", isRewarded)
                    .putParam("watch_duration", watchDuration)
                    .putParam("completion_rate", completionRate));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] trackCloseMetrics Failed: ", e));
        }
    }
}
