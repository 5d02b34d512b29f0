/*
 * Runs one video ad's playback for fullscreen, banner and native containers. The constructor picks
 * a container strategy and wires listeners, the disclaimer, the views placed in the context, a
 * lifecycle receiver and an optional hybrid bridge. startPlay then branches on ad type and sends a
 * "prepare_player" request through the MainThreadCallback executor. Player callbacks drive
 * resumePlayback, pausePlayback, assembleCountDown and handleVideoComplete, which update a shared
 * PlaybackState that refreshContainerOverlays paints onto the container. Completion and close
 * paths all end in completeNow or finishActivity, and atomic flags make completion fire at most
 * once, while destroy and releasePlayer clear handlers, receivers and timers.
 */
package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.ads.nativead.NativeAd;
import com.vallania.sdk.ads.nativead.VideoLifecycleCallbacks;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.BaseBroadcastReceiver;
import com.vallania.sdk.base.common.DravivanConstant;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.banner.DisplayType;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.model.CacheHeaderModel;
import com.vallania.sdk.base.common.endcard.EndCardClickListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.common.util.ComponentErrorHandler;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.common.video.view.PauseType;
import com.vallania.sdk.base.common.webview.InnerWebViewHost;
import com.vallania.sdk.base.common.webview.WebResourceCache;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.HybridConfig;
import com.vallania.sdk.base.network.bean.HybridTemplate;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.api.VideoPlayerApiProvider;
import com.vallania.sdk.flow.components.AdActivityLifecycleReceiver;
import com.vallania.sdk.flow.components.BaseBannerContainer;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.Action;
import com.vallania.sdk.flow.components.endcard.EndCardNavConfig;
import com.vallania.sdk.flow.components.endcard.EndCardNavConfigResolver;
import com.vallania.sdk.flow.components.endcard.EndCardNavController;
import com.vallania.sdk.flow.components.helper.ActivityFinishHelper;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.helper.BannerCloseHelper;
import com.vallania.sdk.flow.components.helper.DisclaimerHelper;
import com.vallania.sdk.flow.components.helper.VideoStuckMonitor;
import com.vallania.sdk.flow.components.helper.VideoVisibilityTracker;
import com.vallania.sdk.flow.components.video.popup.CtaInstallPopupController;
import com.vallania.sdk.flow.components.video.popup.CtaInstallPopupOverlay;
import com.vallania.sdk.flow.components.video.quartile.QuartileCoordinator;
import com.vallania.sdk.flow.components.video.quartile.QuartileDispatcher;
import com.vallania.sdk.flow.components.video.strategy.AdContainerStrategy;
import com.vallania.sdk.flow.components.video.strategy.BannerVideoStrategy;
import com.vallania.sdk.flow.components.video.strategy.FullscreenBannerStrategy;
import com.vallania.sdk.flow.components.video.strategy.FullscreenVideoStrategy;
import com.vallania.sdk.flow.components.video.strategy.NativeVideoStrategy;
import com.vallania.sdk.flow.components.video.template.BaseTemplateLayer;
import com.vallania.sdk.flow.components.video.template.TemplateLayer;
import com.vallania.sdk.flow.components.video.template.WebViewTemplateLayer;
import com.vallania.sdk.flow.components.video.template.hybrid.BridgeAttachable;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateRules;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateState;
import com.vallania.sdk.flow.components.video.template.hybrid.WebOnlyPlaybackController;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeResult;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.VideoHybridBridge;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.inlineinstall.InlineInstallAutoOpener;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdModel;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Receives ad activity lifecycle events as an AdActivityLifecycleReceiver.Listener. Most fields
 * are public because the helper objects built with this presenter (event handler, listeners,
 * watchdog, bridge) read and change them directly, so their meaning is shared state rather than
 * private detail.
 */
public final class VideoPlayPresenter implements AdActivityLifecycleReceiver.Listener {

    /**
     * Main-thread handler used for companion click fallbacks and handed to BannerCloseHelper;
     * destroy and releasePlayer remove every callback and message posted to it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True when the response is a hybrid template; in that mode initVideoPlayer returns before
     * "prepare_player" and hybridController is created.
     */
    public final boolean webOnly;
    /**
     * Fixed in the constructor; it is false for web-only ads and for ads that use the native
     * fallback, and onPaused only pauses the native view while it is false.
     */
    public boolean skipPause;
    /**
     * Exists only when webOnly is true, so every use null-checks it; close, fallback and release
     * paths cancel its reward and close timers.
     */
    public final WebOnlyPlaybackController hybridController;
    /**
     * Separate from rewardGranted so the "reward" tracking event is sent at most once, even though
     * grantReward can be reached from several paths.
     */
    public boolean rewardTracked;
    /**
     * Single source of overlay truth: enabled means the close button may show, paused means the
     * countdown text (held in url, e.g. "12S") is visible, and ended means the reward text (held
     * in label) is visible; refreshContainerOverlays copies it onto the container.
     */
    public final PlaybackState overlayState = new PlaybackState();
    /**
     * Non-null only for banner video with videoAutoPause enabled or for native video;
     * stopViewabilityTracking detaches it but keeps the reference.
     */
    public final VideoVisibilityTracker viewabilityTracker;
    /**
     * Set only when a fullscreen container's template is BridgeAttachable; its progressTracker
     * receives page and video events, and releasePlayer drops it.
     */
    public VideoHybridBridge hybridBridge;
    /**
     * Both are touched by doExitConfirm only when there is no hybrid controller: the flag is
     * cleared and the count goes up each time a dialog is shown.
     */
    public boolean exitDialogPending;
    public int exitDialogCount;

    /**
     * Built in the constructor from the hybrid template's backfill mode and delay.
     */
    public final QuartileCoordinator quartileTracker;

    public final VideoContainer adContainer;
    public final ComponentContext componentContext;
    public final AdResponse adResponse;
    /**
     * Every use in this class null-checks it before pausing, reading duration or volume.
     */
    public BaseVideoView videoView;
    /**
     * Registered only for fullscreen containers with an app context; destroy and releasePlayer
     * unregister it and set it to null, so whichever runs second skips it.
     */
    public AdActivityLifecycleReceiver lifecycleReceiver;

    /**
     * Owns the disclaimer popup bound to the ad view; dismissCtaPopup closes that popup.
     */
    public final DisclaimerHelper ctaPopup;
    /**
     * Created lazily by the first resumePlayback of a reward or interstitial video whose stuck
     * timeout is positive, then reused on later resumes.
     */
    public VideoStuckMonitor stuckMonitor;

    /**
     * Set by pausePlayback; resumePlayback uses it to choose between a "video_start" and a
     * "video_resume" tracking event.
     */
    public boolean paused = false;
    /**
     * Defaults to muted; updateMuteState overwrites it before native and fullscreen playback, and
     * the value is passed to the player as "isMute".
     */
    public boolean muted = true;
    /**
     * Guards the "close_button_show" event so it is tracked once, however often showCloseButton
     * runs.
     */
    public boolean closeShown = false;
    public long sessionStartTime;
    /**
     * True while completion waits for an expanded inner web view to close; completeNow and destroy
     * clear it.
     */
    public boolean completionDeferred = false;
    /**
     * Claimed by handleVideoComplete so its body runs once; completeFired is claimed by
     * completeNow, so executor.onComplete also runs once whichever path reaches it first.
     */
    public final AtomicBoolean playbackEnded = new AtomicBoolean(false);
    public final AtomicBoolean completeFired = new AtomicBoolean(false);
    public long lastProgressTime;

    /**
     * Receiver of every ApiRequest this presenter sends; each send null-checks it, and it is also
     * exposed as callback.
     */
    public final MainThreadCallback executor;
    /**
     * Taken from a NativeAd stored under "native_ad" in the context; stays null for other ads, and
     * releasePlayer clears it so no callback fires afterwards.
     */
    public VideoLifecycleCallbacks lifecycleCallbacks;
    /**
     * Set together with overlayState.enabled by showCloseButton.
     */
    public boolean closeEnabled = false;
    /**
     * All counters below are whole seconds: videoDuration is the clip length, countdownRemaining
     * and totalCountdown track the wait before close, and rewardCountdownRemaining and rewardTime
     * track the wait before the reward.
     */
    public int videoDuration;
    public int countdownRemaining;
    public int totalCountdown;
    public int rewardCountdownRemaining;
    public int rewardTime;
    /**
     * Timestamps from SystemClock.elapsedRealtime in milliseconds; their difference gives the
     * "pause_duration" sent on resume.
     */
    public long playStartTime;
    public long pauseStartTime;
    public long watchDuration;
    public float completionRate;
    public long actualVideoDuration;
    public boolean countdownSkipped;
    /**
     * Makes initCountdown run once; startFullScreenVideo resets it so the first player update
     * after start recomputes from the real duration.
     */
    public boolean countdownInitialized;
    /**
     * Once true, assembleReward stops counting and grantReward refuses a second grant; exit and
     * close metrics also report it.
     */
    public boolean rewardGranted;
    /**
     * Last whole second assembleCountDown handled; starting at -1 makes second 0 count as new on
     * the first update.
     */
    public long lastCountdownSec = -1L;

    /**
     * Elapsed-real-time stamp used to ignore back presses closer than 200 ms apart.
     */
    public long lastBackTime = 0L;

    /**
     * Wall-clock stamp used to ignore companion clicks closer than 1000 ms apart.
     */
    public long lastCompanionClickTime = 0L;

    /**
     * Starts at 1 until startPlay reads it from the response; when it is 0, onFirstFrame is
     * triggered at start or on activity resume instead of waiting for a rendered frame.
     */
    public int impStandard = 1;
    /**
     * Passed to the lifecycle receiver when it is created.
     */
    public final long startDelay;

    /**
     * Sent as the "config" parameter of every ApiRequest so the receiver can tell which ad the
     * request belongs to.
     */
    public final JSONObject config;

    /**
     * Index of the companion whose fallback click is waiting, or -1; companionRunnables holds one
     * pending fallback per index so a repeat click can cancel the earlier one.
     */
    public int pendingCompanionIndex = -1;
    public final HashMap<Integer, Runnable> companionRunnables = new HashMap<>();

    /**
     * stuckMonitorStarted switches resumePlayback from starting the monitor to resuming it;
     * stuckReported is reset on each start, and firstFrameFired makes onFirstFrame run once and
     * decides whether a close finishes the activity or completes.
     */
    public boolean stuckMonitorStarted = false;
    public final AtomicBoolean stuckReported = new AtomicBoolean(false);
    public final AtomicBoolean firstFrameFired = new AtomicBoolean(false);

    /**
     * Sets up in a fixed order: flags and quartile coordinator, container callbacks, strategy
     * views, disclaimer, native callbacks, views in the context, lifecycle receiver, click and
     * playback listeners, hybrid bridge, then visibility tracker. Only a missing strategy throws;
     * the other steps catch and log, so a failing step leaves its field at its default.
     */
    public VideoPlayPresenter(VideoContainer container, ComponentContext context,
                              AdResponse response, MainThreadCallback executor, JSONObject config,
                              long startDelay) {
        this.adContainer = container;
        this.componentContext = context;
        this.adResponse = response;
        // A hybrid template plays only in the web layer; skipPause is derived from it and from the
        // native-fallback rule.
        this.webOnly = HybridTemplateRules.isHybridTemplate(response);
        this.skipPause = !webOnly && !HybridTemplateRules.shouldUseNativeFallback(response);
        this.hybridController = this.webOnly
                ? new WebOnlyPlaybackController(new WebOnlyVideoHost(this))
                : null;
        this.executor = executor;
        this.callback = executor;
        this.config = config;
        // Backfill mode defaults to 0 and the delay to the template default when there is no
        // hybrid config.
        QuartileDispatcher dispatcher = new QuartileDispatcher(context, executor, config);
        int qMode = 0;
        long qDelay = HybridTemplate.DEFAULT_VIDEO_EVENT_BACKFILL_DELAY_MS;
        HybridTemplate ht = response == null ? null : response.getHybridTemplate();
        if (ht != null && ht.config != null) {
            qMode = ht.config.videoEventBackfill;
            // Only modes 1 to 3 are kept; for example a configured 5 or -1 becomes 0, and a delay
            // of 0 or less falls back to the default.
            if (qMode < 1 || qMode > 3) {
                qMode = 0;
            }
            qDelay = ht.config.videoEventBackfillDelayMs > 0 ? ht.config.videoEventBackfillDelayMs : HybridTemplate.DEFAULT_VIDEO_EVENT_BACKFILL_DELAY_MS;
        }
        this.quartileTracker = new QuartileCoordinator(dispatcher, qMode, qDelay);
        this.startDelay = startDelay;

        // Runs before the strategy so the container already holds its callback when initViews
        // builds the views.
        try {
            setupContainerCallbacks(container);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> " +
                    "[VideoPlayPresenter] " + "setupContainerCallbacks Failed: ", e));
        }
        // Gives the fullscreen container the same flow context the presenter uses.
        if (container instanceof FullScreenVideoContainer) {
            FullScreenVideoContainer fc = (FullScreenVideoContainer) container;
            fc.flowContext = context;
        }

        // Strategies are tried in this order and the first whose canHandle accepts the container
        // wins, so moving an entry can change which views are built for a container more than one
        // strategy accepts.
        AdContainerStrategy target = null;
        ArrayList<AdContainerStrategy> strategies = new ArrayList<>();
        strategies.add(new FullscreenVideoStrategy(response, context));
        strategies.add(new BannerVideoStrategy(response, context));
        strategies.add(new NativeVideoStrategy(response, context));
        strategies.add(new FullscreenBannerStrategy(response));
        for (AdContainerStrategy strategy : strategies) {
            if (strategy != null && strategy.canHandle(container)) {
                target = strategy;
                break;
            }
        }
        // Without a strategy construction fails, so no presenter exists for an unsupported
        // container type.
        if (target == null) {
            throw new IllegalArgumentException("No strategy found for container: " + container.getClass().getSimpleName());
        }
        target.initViews(container);
        View rootView = container.getAdView();
        this.ctaPopup = new DisclaimerHelper();
        this.ctaPopup.bindDisclaimer(response, rootView, container);
        // Any failure reaching the native ad's video controller is swallowed, leaving
        // lifecycleCallbacks null.
        if (componentContext != null) {
            try {
                Object nativeAd = componentContext.get("native_ad");
                if (nativeAd instanceof NativeAd) {
                    lifecycleCallbacks =
                            ((NativeAd) nativeAd).getMediaContent().getVideoController().getVideoLifecycleCallbacks();
                }
            } catch (Exception ignored) {
            }
        }
        // Publishes the close, CTA and volume views under fixed context keys for other components;
        // skipped for web-only ads, and each view is stored only when the container provides it.
        try {
            if (!webOnly && adResponse != null && adContainer != null && componentContext != null) {
                ImageView closeButton = adContainer.getCloseButton();
                if (closeButton != null) {
                    componentContext.put("closeView", closeButton);
                }
                View ctaButton = adContainer.getCardView();
                if (ctaButton != null) {
                    componentContext.put("ctaView", ctaButton);
                }
                View volumeButton = adContainer.getVolumeButton();
                if (volumeButton != null) {
                    componentContext.put("volumeView", volumeButton);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] initOMFriendlyView Failed: ", e));
        }
        // Only fullscreen containers get a lifecycle receiver, so onResumed, onPaused and
        // onDestroyed are driven only for them.
        try {
            boolean isFullscreenVideo = adContainer != null && (adContainer instanceof FullScreenVideoContainer);
            if (isFullscreenVideo) {
                Context appContext = AppContextHolder.getInstance().getContext();
                if (appContext != null) {
                    lifecycleReceiver = new AdActivityLifecycleReceiver(this.startDelay, this);
                    ((BaseBroadcastReceiver) lifecycleReceiver).register(lifecycleReceiver, appContext);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> " +
                    "[BannerVideoComponent] registerLifecycleReceiver Failed: ", e));
        }
        // The interaction listener handles user input and CtaPopupController receives playback
        // callbacks from the container.
        try {
            container.setInteractionListener(new VideoEventHandler(this, container));
            CtaPopupController callback = new CtaPopupController(this);
            container.setPlaybackCallback(callback);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] setupClickListeners Failed: ", e));
        }
        // The template is read once into a local and the bridge is built and attached only when
        // that template is BridgeAttachable.
        try {
            TemplateLayer template;
            if (container instanceof FullScreenVideoContainer
                    && (template = ((FullScreenVideoContainer) container).template) instanceof BridgeAttachable) {
                hybridBridge = new VideoHybridBridge(this, container, componentContext, adResponse);
                ((BridgeAttachable) template).attachBridge(hybridBridge);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] wireHybridNativeHost Failed: ", e));
        }
        // The tracker is kept in a local and stored once at the end because the field is final; a
        // failure here leaves it null.
        VideoVisibilityTracker tracker = null;
        try {
            if (adContainer != null && adResponse != null &&
                    ((adResponse.isBannerVideoAdType() && AdSettingManager.typeSettings
                    .getBannerSetting().videoAutoPause != 0) || adResponse.isNativeVideoType())) {
                tracker = new VideoVisibilityTracker(
                        adContainer.getAdView(), new PlayVideoCommand(this));
            }
        } catch (Exception ignored) {
        }
        viewabilityTracker = tracker;
    }

    /**
     * The two checks are independent, so a container that is both kinds would get both callbacks,
     * the banner one assigned last.
     */
    private void setupContainerCallbacks(VideoContainer container) {
        if (container instanceof BaseFullscreenContainer) {
            ((BaseFullscreenContainer) container).callback = new TemplateCallbackHandler(this, container);
        }
        if (container instanceof BaseBannerContainer) {
            ((BaseBannerContainer) container).callback = new BannerCallbackHandler(this);
        }
    }

    /**
     * Uses the server's rewardCountdownText as a format pattern, e.g. "%ds" with 7 gives "7s"; an
     * empty pattern uses the bundled string, and a pattern that throws while formatting also falls
     * back to it. Returns an empty string when no app context exists.
     */
    public static String formatRewardTime(int seconds) {
        Context context = AppContextHolder.getInstance().getContext();
        if (context == null) {
            return "";
        }
        try {
            String rewardCountdownText = SettingsHolder.appSettings.appSettingResponse.rewardCountdownText;
            if (!TextUtils.isEmpty(rewardCountdownText)) {
                return String.format(rewardCountdownText, seconds);
            }
            return context.getString(R.string.vallania_reward_time, seconds);
        } catch (Exception unused) {
            return context.getString(R.string.vallania_reward_time, seconds);
        }
    }

    /**
     * Recomputes the close countdown from the playback second: with totalCountdown 15 and
     * positionSec 10 it is 5, and from second 15 on it is 0. When a navigation button applies,
     * close waits for both its click and a zero countdown; otherwise a zero countdown alone
     * enables close. It also decides whether the remaining-time text shows.
     */
    public final void assembleCountdown(long remainingSec, long positionSec) {
        try {
            this.countdownRemaining = this.totalCountdown > 0 && positionSec < this.totalCountdown ? this.totalCountdown - (int) positionSec : 0;
            // Resolved on every call, so changes to the config or context take effect on the next
            // second.
            EndCardNavConfig navConfig = resolveEndCardConfig();
            if (navConfig != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] assembleCountdown " +
                        " shouldShowNavBtn: " + shouldShowNavBtn(navConfig) +
                        " nav_btn_enable :" + navConfig.orientation
                        + "  nav_btn_delay: :" + navConfig.initialDelay + " countdown: " + this.countdownRemaining);
            }
            // The nav button appears once playback reaches its delay; navBtnShown keeps it from
            // being set up again on later seconds.
            if (shouldShowNavBtn(navConfig)) {
                if (!navBtnShown && positionSec >= navConfig.initialDelay) {
                    showNavBtn(navConfig);
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] assembleCountdown" +
                        " isNavBtnShowed :" + navBtnShown + " isNavBtnClicked : " + navBtnClicked);
                if (navBtnClicked && this.countdownRemaining <= 0) {
                    showCloseButton();
                }
            } else if (this.countdownRemaining <= 0) {
                showCloseButton();
            }

            // Reward ads never show the remaining-time text; for others with remainingSec 12 and
            // no skip the text becomes "12S", and at 0 it is hidden.
            boolean isReward = adResponse != null && adResponse.isRewardAdType();
            boolean shouldPause = !isReward && remainingSec > 0 && !countdownSkipped;

            if (shouldPause) {
                overlayState.paused = true;
                overlayState.url = remainingSec + "S";
            } else {
                overlayState.paused = false;
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] assembleCountdown Failed: ", e));
        }
    }

    /**
     * Used when the video ends before the countdown ran out: with position 8 and totalCountdown 15
     * it feeds second 15 through assembleCountdown, bringing countdownRemaining to 0 so close
     * becomes possible, and for reward ads assembleReward at that second can grant the reward.
     * Does nothing if the countdown already reached 0.
     */
    public final void settleOfferCountdownAtVideoEnd(long positionSec) {
        if (this.countdownRemaining > 0) {
            long displaySec = Math.max(positionSec, totalCountdown);
            this.lastCountdownSec = displaySec;
            try {
                assembleCountdown(0L, displaySec);
                if (this.adResponse != null && this.adResponse.isRewardAdType()) {
                    assembleReward(displaySec);
                }
            } catch (Exception e10) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(adLogEvent, VideoLogFormatter.format(
                        "    >> [VideoPlayPresenter] settleOfferCountdownAtVideoEnd Failed: ", e10));
            }
        }
    }

    /**
     * Only fullscreen containers get the navigation end card; the confirm action marks the button
     * clicked and, if the countdown is done, enables close and repaints overlays at once.
     */
    public final void showNavBtn(EndCardNavConfig navConfig) {
        if (adResponse != null) {
            VideoContainer container = adContainer;
            if (container instanceof FullScreenVideoContainer) {
                navBtnShown = true;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] showNavBtn ");
                // Marks the end card type in the context before the navigation view is set up.
                componentContext.put("endcard_type", 0);

                FullScreenVideoContainer fullscreenContainer = (FullScreenVideoContainer) container;
                ComponentContext context = componentContext;
                AdResponse response = adResponse;

                Action postConfirmAction = () -> {
                    navBtnClicked = true;
                    if (countdownRemaining <= 0) {
                        showCloseButton();
                        refreshContainerOverlays();
                    }
                };

                // A FrameLayout root becomes the host for the navigation view.
                if (fullscreenContainer.rootLayout instanceof FrameLayout) {
                    fullscreenContainer.container = fullscreenContainer.rootLayout;
                }
                // Created on first use and only when the container has an activity; without one
                // the navigation setup is skipped.
                if (fullscreenContainer.endCard == null && fullscreenContainer.activity != null) {
                    fullscreenContainer.endCard = new EndCardNavController(fullscreenContainer.activity);
                }
                if (fullscreenContainer.endCard != null && fullscreenContainer.container != null
                        && response != null) {
                    // the delay has already elapsed when the button is shown
                    if (navConfig.initialDelay > 0) {
                        // The rebuilt config keeps orientation, close delay and text and only
                        // drops the delay.
                        navConfig = EndCardNavConfig.create(navConfig.orientation, 0, navConfig.closeDelay,
                                navConfig.text);
                    }
                    // The end card forwards clicks through the container's interaction listener;
                    // with no listener it gets a null forwarder.
                    VideoEventHandler eventHandler = fullscreenContainer.interactionListener;
                    VideoEndCardAdapter forwarder = eventHandler == null ? null : new VideoEndCardAdapter(eventHandler);
                    fullscreenContainer.endCard.setupNavigation(
                            context,
                            fullscreenContainer.container,
                            navConfig,
                            response,
                            fullscreenContainer.callback,
                            forwarder,
                            fullscreenContainer,
                            postConfirmAction,
                            fullscreenContainer.getWidgetStyle()
                    );
                }
            }
        }
    }

    /**
     * True only for a fullscreen container whose template is BridgeAttachable: orientation 1
     * always qualifies, orientation 2 only when the response body has the assets the resolver
     * requires, and any other value does not.
     */
    public final boolean shouldShowNavBtn(EndCardNavConfig config) {
        VideoContainer container;
        boolean isBridgeAttachable = adResponse != null && (container = adContainer) instanceof FullScreenVideoContainer
                && ((FullScreenVideoContainer) container).template instanceof BridgeAttachable;
        if (config == null || adResponse == null || !isBridgeAttachable) {
            return false;
        }
        if ((config.orientation == 2 && EndCardNavConfigResolver.hasRequiredAssets(
                adResponse.getJsonBody())) || config.orientation == 1) {
            return true;
        }
        return false;
    }

    /**
     * Takes the navigation settings from the hybrid config for bridge-attachable fullscreen
     * templates and from the reward or interstitial ad unit setting otherwise. A disabled setting
     * yields an all-zero config, and the result always passes through EndCardNavConfigResolver
     * with the context and response.
     */
    public final EndCardNavConfig resolveEndCardConfig() {
        VideoContainer container;
        boolean isBridgeAttachable = adResponse != null && (container = adContainer) instanceof FullScreenVideoContainer
                && ((FullScreenVideoContainer) container).template instanceof BridgeAttachable;
        EndCardNavConfig nav;
        if (isBridgeAttachable) {
            // A bridge-attachable template without a hybrid template hands null to the resolver.
            if (adResponse != null && adResponse.getHybridTemplate() != null) {
                HybridConfig hybridConfig = adResponse.getHybridTemplate().config;
                if (hybridConfig != null && hybridConfig.navBtnEnable != 0) {
                    nav = EndCardNavConfig.create(hybridConfig.navBtnEnable, hybridConfig.navBtnDelaySec, 0, hybridConfig.navBtnTxt);
                } else {
                    nav = new EndCardNavConfig(0, 0, 0, "");
                }
            } else {
                nav = null;
            }
        } else {
            AdUnitSetting adUnitSetting = adResponse == null ? null : AdSettings.unitSettingManager.getAdUnitSetting(adResponse.isRewardAdType() ? AdType.REWARD : AdType.INTERSTITIAL, adResponse.getAdUnitId());
            if (adUnitSetting != null && adUnitSetting.navButtonEnable != 0 && adResponse != null) {
                // A negative end card close delay in the response is replaced by 5.
                int ecCloseDelay = adResponse.getEcCloseDelay();
                nav = EndCardNavConfig.create(adUnitSetting.navButtonEnable, adUnitSetting.navButtonDelay, ecCloseDelay >= 0 ? ecCloseDelay : 5, "");
            } else {
                nav = new EndCardNavConfig(0, 0, 0, "");
            }
        }
        return EndCardNavConfigResolver.resolveNavConfig(nav, this.componentContext, this.adResponse);
    }

    /**
     * Paints overlayState onto the container: the close button is shown when enabled but never
     * hidden here, the countdown text is shown or hidden to match paused, and reward text is
     * hidden only for web-only ads when not ended.
     */
    public final void refreshContainerOverlays() {
        if (adContainer == null) {
            return;
        }

        if (overlayState.enabled) {
            adContainer.showCloseButton();
        }

        if (overlayState.paused) {
            adContainer.showCountdownText(overlayState.url);
        } else {
            adContainer.hideCountdownText();
        }

        if (overlayState.ended) {
            adContainer.showRewardTimeText(overlayState.label);
        } else if (webOnly) {
            adContainer.hideRewardTimeText();
        }
    }

    /**
     * Set by the navigation confirm action; with navBtnShown it decides when assembleCountdown and
     * handleVideoComplete may show close.
     */
    public boolean navBtnClicked;

    public boolean navBtnShown;

    /**
     * Counts down to the reward: with rewardTime 30 at second 22 the remaining time is 8 and the
     * label shows it. At 0 the reward is granted, and the countdown is tracked at 5 and at 0
     * seconds remaining, with close_button_visible 0 when close is enabled and 8 otherwise. After
     * the grant further calls do nothing.
     */
    public final void assembleReward(long positionSec) {
        PlaybackState state;
        try {
            if (!this.rewardGranted) {
                int remaining = 0;
                if (rewardTime > 0 && positionSec < rewardTime) {
                    remaining = rewardTime - (int) positionSec;
                }
                this.rewardCountdownRemaining = remaining;
                state = overlayState;
                state.ended = true;
                state.label = formatRewardTime(remaining);
                if (this.rewardCountdownRemaining <= 0) {
                    grantReward();
                }
                if (this.rewardCountdownRemaining == 0 || this.rewardCountdownRemaining == 5) {
                    if (this.adContainer != null) {
                        TrackManager.getInstance().track(new TrackEventData(componentContext, "reward_video_countdown").putExtraData("countdown_remaining", rewardCountdownRemaining).putExtraData("close_button_visible", overlayState.enabled ? 0 : 8));
                    }
                }
            }
        } catch (Exception e10) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    >> [VideoPlayPresenter] assembleReward Failed: ", e10));
        }
    }

    /**
     * Converts player milliseconds into whole-second updates: at position 10400 of 30000 the
     * remaining time rounds to 20 and the second is 10. Each new second runs the countdown, reward
     * and repaint once. When the second repeats but remaining rounds to 0, e.g. 29800 of 30000
     * with second 29 already handled, the countdowns are settled for the end and the countdown
     * text is hidden.
     */
    public final void assembleCountDown(long positionMs, long durationMs) {
        long remainingSec = Math.max(0, Math.round((durationMs - positionMs) / 1000f));
        long sec = Math.max(0L, positionMs / 1000L);
        if (sec != this.lastCountdownSec) {
            this.lastCountdownSec = sec;
            try {
                assembleCountdown(remainingSec, sec);
                if (this.adResponse != null && this.adResponse.isRewardAdType()) {
                    assembleReward(sec);
                }
                refreshContainerOverlays();
            } catch (Exception e) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    >> [VideoPlayPresenter] assembleCountDown run Failed: ", e));
            }
        } else if (remainingSec == 0) {
            try {
                settleOfferCountdownAtVideoEnd(sec);
                overlayState.paused = false;
                refreshContainerOverlays();
            } catch (Exception e) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    >> [VideoPlayPresenter] assembleCountDown run Failed: ", e));
            }
        }
    }

    /**
     * Derives the countdowns from the player's real duration once. With duration 20500 ms,
     * videoDuration is 21 (rounded up) and maxSec is 20; a configured countdown of 0 or 25 becomes
     * 20, and at position 3000 ms the remaining count is 17. A reward time of 0 or above
     * videoDuration becomes videoDuration.
     */
    public final void initCountdown(long position, long duration) {
        if (!countdownInitialized && (int) Math.ceil(duration / 1000.0) > 0) {
            countdownInitialized = true;
            videoDuration = (int) Math.ceil(duration / 1000.0);
            final long sec = Math.max(0L, position / 1000L);
            // Without a response the current totalCountdown is reused as the configured value.
            int configuredCountdown = adResponse != null ? adResponse.getCountdown() : totalCountdown;
            final int maxSec = Math.max(0, (int) (duration / 1000L));
            if (maxSec > 0 && (configuredCountdown <= 0 || configuredCountdown > maxSec)) {
                configuredCountdown = maxSec;
            }
            this.totalCountdown = configuredCountdown;
            this.countdownRemaining = configuredCountdown > 0 ? (sec < configuredCountdown ? configuredCountdown - (int) sec : 0) : 0;
            if (adResponse != null && adResponse.isRewardAdType()) {
                int configuredRewardTime = adResponse.getRewardTime();
                if (configuredRewardTime > 0 && configuredRewardTime <= videoDuration) {
                    this.rewardTime = configuredRewardTime;
                } else {
                    this.rewardTime = videoDuration;
                }
                this.rewardCountdownRemaining = (rewardTime > 0 && sec < rewardTime) ? rewardTime - (int) sec : 0;
            }
        }
    }

    /**
     * Only sets state; callers must run refreshContainerOverlays for the button to appear.
     */
    public final void showCloseButton() {
        closeEnabled = true;
        overlayState.enabled = true;
        if (!closeShown) {
            closeShown = true;
            TrackManager.getInstance().track(new TrackEventData(componentContext, "close_button_show").putExtraData("watch_duration", watchDuration));
        }
    }

    /**
     * The first call, for reward or interstitial video with a positive stuck timeout, starts the
     * stuck monitor; later calls resume a paused monitor and rearm its check at least 50 ms out.
     * It then reports play to native callbacks and OM, tracks either "video_start" or
     * "video_resume", and sends the video events.
     */
    public final void resumePlayback() {
        if (stuckMonitorStarted && stuckMonitor != null) {
            try {
                if (stuckMonitor.monitoring && stuckMonitor.paused) {
                    stuckMonitor.paused = false;
                    stuckMonitor.lastProgressTime = SystemClock.elapsedRealtime();
                    stuckMonitor.handler.postDelayed(stuckMonitor.stuckCheckTask, Math.max(50L, stuckMonitor.timeoutMs));
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoStuckMonitor resume");
                }
            } catch (Throwable e10) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(adLogEvent, LogFormatter.format("VideoStuckMonitor resume exception: ", e10));
            }
        } else {
            BaseVideoView baseVideoView = videoView;
            if (baseVideoView != null) {
                try {
                    if ((adResponse != null)
                            && (adResponse.isRewardAdType() || adResponse.isInterstitialVideoType())) {
                        // A timeout of -1 disables monitoring; getStuckTimeoutSec maps every other
                        // out-of-range value to 4.
                        int timeoutSec = getStuckTimeoutSec();
                        if (timeoutSec <= 0) {
                            VallaniaLog.log(
                                    VallaniaLog.AdLogEvent.CUSTOM,
                                    "    >> [VideoPlayPresenter] startStuckMonitorIfNeeded skipped: video_stuck_timeout="
                                            + timeoutSec + " (disabled, -1 means explicitly off)");
                        } else {
                            VallaniaLog.log(
                                    VallaniaLog.AdLogEvent.CUSTOM,
                                    "    >> [VideoPlayPresenter] startStuckMonitor timeoutSec:" + timeoutSec);
                            // Clears the reported flag so a new monitoring run can report a stall
                            // again.
                            stuckReported.set(false);
                            if (stuckMonitor == null) {
                                stuckMonitor = new VideoStuckMonitor();
                            }
                            stuckMonitor.start(timeoutSec, new VideoStuckWatchdog(this, baseVideoView));
                        }
                    }
                } catch (Exception stuckMonitorException) {
                    String errorMsg = VideoLogFormatter.format(
                            "    >> [VideoPlayPresenter] startStuckMonitorIfNeeded Failed: ",
                            stuckMonitorException);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, errorMsg);
                }

                // Left false when no monitor exists, so each later resume tries to start one
                // again.
                if (stuckMonitor != null) {
                    stuckMonitorStarted = true;
                }
            }
        }

        // Marks the start of this play span for pause duration and the release event.
        playStartTime = SystemClock.elapsedRealtime();

        try {
            if (lifecycleCallbacks != null) {
                lifecycleCallbacks.onVideoPlay();
            }
        } catch (Exception ignored) {
        }

        if (adContainer != null) {
            ComponentContext context = componentContext;
            View adView = adContainer.getDisplayView();
            if (context != null) {
                try {
                    OMSDKApiProvider omSdkProvider = (OMSDKApiProvider) context.get("om_sdk");
                    if (omSdkProvider != null) {
                        boolean isVideo = true;
                        omSdkProvider.execute("start", adView, null, context, isVideo, null);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Only a play that does not follow a pause counts as a start.
        if (!paused) {
            long duration = (videoView != null) ? videoView.getDuration() : 0L;
            int orientation = (adResponse == null) ? 1 : adResponse.getOrt();

            TrackManager.getInstance().track(
                    new TrackEventData(componentContext, "video_start")
                            .putExtraData("actual_video_duration", duration)
                            .putData("is_muted", muted)
                            .putExtraData("orientation", orientation));
        }

        // After a pause paused at 10000 ms and resumed at 13500 ms, pause_duration is 3500; the
        // resume event is sent before the start event below.
        if (paused) {
            paused = false;
            TrackManager.getInstance().track(
                    new TrackEventData(componentContext, "video_resume")
                            .putExtraData("watch_duration", watchDuration)
                            .putExtraData("pause_duration", playStartTime - pauseStartTime));

            OmsdkUtils.setPlaybackPaused(componentContext, false);

            if (executor != null) {
                ApiRequest apiRequest = new ApiRequest();
                apiRequest.apiName = "video_event";
                apiRequest.params.put("config", this.config);
                apiRequest.params.put("video_event", VideoEventType.resume);
                executor.execute(apiRequest);
            }
        }

        // Sent on every call, including resumes after a pause.
        if (executor != null) {
            ApiRequest apiRequest = new ApiRequest();
            apiRequest.apiName = "video_event";
            apiRequest.params.put("config", this.config);
            apiRequest.params.put("video_event", VideoEventType.start);
            executor.execute(apiRequest);
        }

        if (hybridBridge != null && hybridBridge.progressTracker != null) {
            hybridBridge.progressTracker.dispatch("onVideoPlayed", null);
        }
    }

    /**
     * Stops the stuck check while paused so a pause is not reported as a stall, records when it
     * began, and reports the pause to callbacks, tracking, the executor and the bridge. OM is told
     * of the pause only while the video is not completed.
     */
    public final void pausePlayback() {
        if (stuckMonitor != null) {
            try {
                if (stuckMonitor.monitoring && !stuckMonitor.paused) {
                    stuckMonitor.paused = true;
                    stuckMonitor.handler.removeCallbacks(stuckMonitor.stuckCheckTask);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoStuckMonitor pause");
                }
            } catch (Throwable e10) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(adLogEvent, LogFormatter.format("VideoStuckMonitor pause exception: ", e10));
            }
        }

        pauseStartTime = SystemClock.elapsedRealtime();
        paused = true;
        try {
            if (lifecycleCallbacks != null) {
                lifecycleCallbacks.onVideoPause();
            }
        } catch (Exception ignored) {
        }
        TrackManager.getInstance().track(
                new TrackEventData(componentContext, "video_pause")
                        .putExtraData("watch_duration", watchDuration));

        if (executor != null) {
            ApiRequest apiRequest = new ApiRequest();
            apiRequest.apiName = "video_event";
            apiRequest.params.put("config", this.config);
            apiRequest.params.put("video_event", VideoEventType.pause);
            executor.execute(apiRequest);
        }

        if (videoView != null && !videoView.completed) {
            OmsdkUtils.setPlaybackPaused(componentContext, true);
        }

        if (hybridBridge != null && hybridBridge.progressTracker != null) {
            hybridBridge.progressTracker.dispatch("onVideoPaused", null);
        }
    }

    /**
     * Grants the reward at most once and returns the outcome to bridge callers: code 105 with a
     * reason when there is no response, the ad is not rewarded or the reward was already granted,
     * and success otherwise. Hybrid reward templates hide the reward text; others show the
     * configured received text or "Reward Received". Listeners get "adReward".
     */
    public final BridgeResult grantReward() {
        if (adResponse == null) {
            return new BridgeResult("ad response is null", 105, false);
        }
        if (!adResponse.isRewardAdType()) {
            return new BridgeResult("ad is not rewarded", 105, false);
        }
        if (rewardGranted) {
            return new BridgeResult("reward already granted", 105, false);
        }

        rewardGranted = true;

        try {
            if (!rewardTracked) {
                rewardTracked = true;
                // Without an ad unit id the event carries no reward id, name or amount; with one,
                // each field is read from that unit's setting.
                AdModel defaultAdModel = (AdModel) componentContext.get("default_ad_model");
                String adUnitId = "";
                AdType adType = null;

                if (defaultAdModel != null) {
                    adUnitId = defaultAdModel.getAdUnitId();
                    adType = AdType.fromCode(defaultAdModel.adType);
                }

                if (TextUtils.isEmpty(adUnitId)) {
                    TrackManager.getInstance().track(
                            new TrackEventData(componentContext, "reward")
                                    .putExtraData("watch_duration", watchDuration)
                                    .putExtraData("reward_time", adResponse.getRewardTime()));
                } else {
                    TrackManager.getInstance().track(
                            new TrackEventData(componentContext, "reward")
                                    .putExtraData("watch_duration", watchDuration)
                                    .putExtraData("reward_time", adResponse.getRewardTime())
                                    .putData("reward_id", AdSettings.unitSettingManager.getAdUnitSetting(adType, adUnitId).rewardId)
                                    .putData("reward_name", AdSettings.unitSettingManager.getAdUnitSetting(adType, adUnitId).rewardName)
                                    .putData("reward_amount", AdSettings.unitSettingManager.getAdUnitSetting(adType, adUnitId).rewardAmount));
                }
            }
        } catch (Exception e10) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    >> [VideoPlayPresenter] trackReward Failed: ", e10));
        }

        if (HybridTemplateRules.isRewardHybridTemplate(adResponse)) {
            overlayState.ended = false;
            overlayState.label = "";
            if (adContainer != null) {
                adContainer.hideRewardTimeText();
            }
        } else {
            overlayState.ended = true;
            overlayState.label = TextUtils.isEmpty(SettingsHolder.appSettings.appSettingResponse.rewardReceivedText)
                    ? "Reward Received"
                    : SettingsHolder.appSettings.appSettingResponse.rewardReceivedText;
            if (adContainer != null) {
                adContainer.showRewardTimeText(overlayState.label);
            }
        }

        rewardGranted = true;

        if (componentContext != null) {
            componentContext.put("reward_available", Boolean.TRUE);
            if (componentContext.componentHolder != null) {
                componentContext.componentHolder.dispatchCallback("adReward", null);
            }
        }

        return new BridgeResult(null, 0, true);
    }

    /**
     * Runs once per presenter: it stops monitors, notifies callbacks and the bridge, may auto-open
     * inline install, settles the countdowns with the larger of the last handled second and
     * totalCountdown, grants any reward and reports full progress. Completion is then deferred
     * while an expanded inner web view is open, or held for a user close when v_aclose is 0;
     * otherwise completeNow runs. Without an executor the method ends before the completion stage.
     */
    public final void handleVideoComplete() {
        // Skips the whole body once completion already fired, and the compare-and-set claims this
        // run so a second call returns.
        if (completeFired.get() || !playbackEnded.compareAndSet(false, true)) {
            return;
        }

        if (adContainer instanceof FullScreenVideoContainer) {
            ((FullScreenVideoContainer) adContainer).ctaPopup.dismissForExit();
        }

        stopStuckMonitor();
        stopViewabilityTracking();

        try {
            if (lifecycleCallbacks != null) {
                lifecycleCallbacks.onVideoEnd();
            }
        } catch (Exception ignored) {
        }

        if (hybridBridge != null && hybridBridge.progressTracker != null) {
            hybridBridge.progressTracker.dispatch("onVideoCompleted", null);
        }

        // Auto-open only applies when its configured video position is 1.0 or more, i.e. at
        // completion.
        if (adResponse != null && adResponse.getAutoOpenInlineInstallPos().video >= 1.0F) {
            tryAutoOpenInlineInstall("video_complete");
        }

        long fallbackDurationSec = Math.max(lastCountdownSec, totalCountdown);
        settleOfferCountdownAtVideoEnd(fallbackDurationSec);
        refreshContainerOverlays();
        grantReward();

        TrackManager.getInstance().track(
                new TrackEventData(componentContext, "video_progress")
                        .putData("progress", 100)
                        .putExtraData("actual_video_duration", actualVideoDuration)
                        .putExtraData("watch_duration", watchDuration)
                        .putExtraData("volume", videoView != null ? videoView.getOutputVolume() : -1f));
        OmsdkUtils.reportVideoProgress(componentContext, 99, actualVideoDuration, muted);

        if (componentContext != null) {
            componentContext.put("reward_available", rewardGranted);
            if (componentContext.componentHolder != null) {
                componentContext.componentHolder.dispatchCallback("onVideoComplete", null);
            }
        }

        if (executor != null) {
            ApiRequest request = new ApiRequest();
            request.apiName = "video_event";
            request.params.put("config", this.config);
            request.params.put("video_event", VideoEventType.complete);
            executor.execute(request);

            InnerWebViewHost host = null;
            if (adContainer instanceof FullScreenVideoContainer) {
                BaseTemplateLayer template = ((FullScreenVideoContainer) adContainer).template;
                if (template != null) {
                    host = template.getWebViewHost();
                }
            }
            WebViewTemplateLayer innerWebView = host != null ? (WebViewTemplateLayer) host : null;
            // The close listener calls back into this presenter when the web view closes, so
            // completion resumes then.
            if (innerWebView != null && innerWebView.isAvailable() && innerWebView.isExpanded()) {
                completionDeferred = true;
                innerWebView.closeListener = new WebViewCloseListener(this);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] defer onComplete until inner webview closed");
                return;
            }

            // Close is enabled but the button is painted only when no navigation button applies or
            // it was already clicked.
            if (adResponse != null && adResponse.getVAclose() == 0) {
                overlayState.enabled = true;
                if (adContainer != null && (!shouldShowNavBtn(resolveEndCardConfig()) || navBtnClicked)) {
                    adContainer.showCloseButton();
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] v_aclose=0, wait for user click");
                return;
            }

            completeNow();
        }
    }

    /**
     * Finishes the ad once: it releases the CTA popup, clears the deferral and the web view close
     * listener so a later close cannot fire again, and notifies the executor.
     */
    public final void completeNow() {
        if (!completeFired.compareAndSet(false, true)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] completeNow ignored: already fired");
            return;
        }
        if (adContainer instanceof FullScreenVideoContainer) {
            ((FullScreenVideoContainer) adContainer).ctaPopup.release();
        }
        try {
            completionDeferred = false;
            InnerWebViewHost host = null;
            if (adContainer instanceof FullScreenVideoContainer) {
                BaseTemplateLayer template = ((FullScreenVideoContainer) adContainer).template;
                if (template != null) {
                    host = template.getWebViewHost();
                }
            }
            if (host != null) {
                ((WebViewTemplateLayer) host).closeListener = null;
            }
        } catch (Throwable ignored) {
        }
        if (executor != null) {
            executor.onComplete();
        }
    }

    /**
     * The source names the trigger for the opener; a click is tracked only when the opener
     * succeeded and the response enables auto-open tracking. Any throwable is logged.
     */
    public final void tryAutoOpenInlineInstall(String source) {
        try {
            if (adResponse == null || adContainer == null) {
                return;
            }
            Activity activity = adContainer.getActivity();
            if (!InlineInstallAutoOpener.tryOpen(componentContext, activity, adResponse, source)) {
                return;
            }
            if (!adResponse.getEnableAutoOpenInlineTrack()) {
                return;
            }
            TrackingApiProvider.callTrackingMethod(componentContext, "trackAdClick");
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> tryAutoOpenInlineInstall Failed: ", t));
        }
    }

    /**
     * Stops the stuck monitor, asks the executor to release the player, and tracks the disappear
     * time in wall-clock ms with the ms elapsed since the last play start.
     */
    public final void releaseResources() {
        try {
            stopStuckMonitor();
            if (executor != null) {
                ApiRequest request = new ApiRequest();
                request.apiName = "release_player";
                request.params.put("config", this.config);
                executor.execute(request);
            }

            TrackManager.getInstance().track(
                    new TrackEventData(componentContext, "2000146")
                            .putData("video_disappear_time", System.currentTimeMillis())
                            .putData("video_duration", SystemClock.elapsedRealtime() - playStartTime));
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] handleVideoRelease Failed: ", e));
        }
    }

    /**
     * Acts only for fullscreen containers: when the response does not ask for auto-close on
     * failure, the close button is shown for the user; otherwise the activity finishes.
     */
    public final void showCloseButtonAndFinish() {
        try {
            if (adContainer instanceof FullScreenVideoContainer) {
                boolean shouldTryAutoClose = adResponse != null && !adResponse.isAdFailedAutoclose();
                if (shouldTryAutoClose) {
                    showCloseButton();
                    refreshContainerOverlays();
                } else {
                    finishActivity();
                }
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] showCloseButtonAndFinishActivity Failed: ", e));
        }
    }

    /**
     * Finishes the container's own activity when it is alive, and otherwise asks
     * ActivityFinishHelper to finish the ad activity; does nothing for non-fullscreen containers.
     */
    public final void finishActivity() {
        try {
            if (adContainer != null && (adContainer instanceof FullScreenVideoContainer)) {
                Activity container = ((FullScreenVideoContainer) adContainer).activity;
                if (container != null && !container.isFinishing()) {
                    container.finish();
                } else {
                    ActivityFinishHelper.finishAdActivity();
                }
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] finishActivity Failed: ", e));
        }
    }

    /**
     * Reads the stuck timeout from the ad unit setting: 4 when the model, unit id or lookup is
     * missing, -1 kept to mean disabled, values 2 to 30 kept, and anything else replaced by 4. For
     * example 10 stays 10, while 0 and 45 become 4.
     */
    public final int getStuckTimeoutSec() {
        int timeout;
        try {
            AdModel defaultAdModel = (AdModel) (componentContext != null
                    ? componentContext.get("default_ad_model")
                    : null);
            if (defaultAdModel == null) {
                return 4;
            }
            String adUnitId = defaultAdModel.getAdUnitId();
            AdType adType = AdType.fromCode(defaultAdModel.adType);
            if (TextUtils.isEmpty(adUnitId)) {
                return 4;
            }
            AdUnitSetting setting = AdSettings.unitSettingManager.getAdUnitSetting(adType, adUnitId);
            timeout = setting.videoStuckTimeout;
        } catch (Exception ex) {
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format(
                            "    >> [VideoPlayPresenter] getCurrentVideoStuckTimeoutSec Failed: ",
                            ex));
            return 4;
        }
        if (timeout == -1) {
            return -1;
        }
        return (timeout >= 2 && timeout <= 30) ? timeout : 4;
    }

    public final void stopStuckMonitor() {
        try {
            if (stuckMonitor != null) {
                stuckMonitor.stop();
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] stopStuckMonitor Failed: ", e));
        }
    }

    /**
     * Closes without asking: it stops hybrid timers, sends close, release and complete requests in
     * that order, and tracks close metrics. If no frame was ever shown the activity simply
     * finishes; otherwise completeNow delivers completion.
     */
    public final void doAdCloseGeneral(String triggerType) {
        try {
            if (hybridController != null) {
                hybridController.released = true;
                hybridController.rewardTimer.cancel();
                hybridController.closeTimer.cancel();
            }
            if (executor != null) {
                ApiRequest request = new ApiRequest();
                request.apiName = "video_event";
                request.params.put("config", this.config);
                request.params.put("video_event", VideoEventType.close);
                executor.execute(request);

                request = new ApiRequest();
                request.apiName = "release_player";
                request.params.put("config", this.config);
                executor.execute(request);

                request = new ApiRequest();
                request.apiName = "video_complete";
                request.params.put("config", this.config);
                executor.execute(request);
            }

            trackCloseMetrics(triggerType);

            if (!firstFrameFired.get()) {
                finishActivity();
            } else {
                completeNow();
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] doAdCloseGeneral Failed: ", e));
        }
    }

    /**
     * Decides whether a close needs confirmation. Presses within 200 ms are ignored; missing
     * response, hybrid fallback, non-reward ads, granted rewards and exit confirm mode other than
     * 1 close at once. Otherwise the video pauses, the dialog shows and its display is tracked.
     */
    public final void doExitConfirm(String triggerType) {
        try {
            long now = SystemClock.elapsedRealtime();
            if (now - lastBackTime < 200L) {
                return;
            }
            lastBackTime = now;

            if (adResponse == null) {
                doAdCloseGeneral(triggerType);
                return;
            }

            if (hybridController != null && hybridController.fallbackTriggered) {
                doAdCloseGeneral(triggerType);
                return;
            }

            if (!adResponse.isRewardAdType()) {
                doAdCloseGeneral(triggerType);
                return;
            }

            if (rewardGranted) {
                doAdCloseGeneral(triggerType);
                return;
            }

            int exitConfirmMode = AdSettingManager.typeSettings.getInterstitialSetting().exitConfirm;
            if (exitConfirmMode != 1) {
                try {
                    TrackEventData event = new TrackEventData(componentContext, "exit_confirm_not_support");
                    TrackManager.getInstance().track(event);
                } catch (Exception e) {
                    VallaniaLog.log(
                            VallaniaLog.AdLogEvent.CUSTOM,
                            ">> [TrackHelper] trackExitConfirmNotSupport Failed: " + e);
                }
                doAdCloseGeneral(triggerType);
                return;
            }

            if (adContainer != null) {
                if (videoView != null) {
                    // The pause type marks this as a dialog pause rather than a lifecycle pause.
                    videoView.setPauseType(PauseType.Other);
                    videoView.pause();
                }
                if (hybridController != null) {
                    // Hybrid ads route the dialog state to the controller's timers; native ads
                    // update the dialog counters instead.
                    hybridController.addLifecycleListener(HybridTemplateState.DIALOG);
                } else {
                    exitDialogPending = false;
                    exitDialogCount++;
                }
                adContainer.showExitConfirm(new ExitConfirmCallback(this));
                TrackHelper.trackExitConfirmShow(componentContext, actualVideoDuration, watchDuration);
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] doExitConfirm Failed: ", e));
        }
    }

    /**
     * Resolves a companion by index; an invalid index falls back to a generic template click, and
     * a companion with a click-through URL is clicked at once. Otherwise a fallback template click
     * is scheduled after the end card click timeout, replacing any fallback already waiting for
     * that index. Clicks within 1000 ms are ignored.
     */
    public final void handleCompanionClick(int index) {
        try {
            long now = System.currentTimeMillis();
            if (now - lastCompanionClickTime < 1000L) {
                return;
            }
            lastCompanionClickTime = now;

            Companion companion = null;
            if (adResponse != null && index >= 0) {
                VideoResponse vr = adResponse.getVideoResponse();
                if (vr != null) {
                    Companion[] companions = vr.getCompanions();
                    if (companions != null && index < companions.length) {
                        companion = companions[index];
                    }
                }
            }

            if (companion == null) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(adLogEvent, "    >> [VideoPlayPresenter] companion index invalid, fallback default click, index=" + index);
                handleAdClick("template_click", null);
                return;
            }

            if (componentContext != null) {
                componentContext.put("endcard_companion_index", index);
            }
            if (!TextUtils.isEmpty(companion.getClickThroughUrl())) {
                handleAdClick("video_companion_click", null);
                return;
            }

            pendingCompanionIndex = index;
            Runnable prev = companionRunnables.remove(index);
            if (prev != null) {
                mainHandler.removeCallbacks(prev);
            }
            Runnable fallback = () -> onCompanionClickTimeout(index);
            companionRunnables.put(index, fallback);
            mainHandler.postDelayed(fallback, SettingsHolder.appSettings.appSettingResponse.endCardClickTimeout);
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] handleCompanionClick Failed: ", e));
        }
    }

    /**
     * The choice click sends only the config; every other click also carries the activity, the
     * loading flag and a VideoClickHandler labelled by container type, empty for other types. A
     * null clickType throws and is logged.
     */
    public final void trackingClick(String clickType, boolean traRawClickEvent) {
        try {
            if (clickType.equals("dravivan_choice_click")) {
                if (executor != null) {
                    ApiRequest request = new ApiRequest();
                    request.apiName = clickType;
                    request.params.put("config", this.config);
                    executor.execute(request);
                }
            } else {
                if (executor != null) {
                    Activity viewContext = adContainer != null ? adContainer.getActivity() : null;

                    ApiRequest request = new ApiRequest();
                    request.apiName = clickType;
                    request.params.put("view_context", viewContext);
                    request.params.put("config", this.config);
                    request.params.put("click_with_loading", traRawClickEvent);
                    request.resultCallback = new VideoClickHandler(
                            componentContext,
                            adContainer,
                            adResponse,
                            hybridBridge,
                            adContainer instanceof BannerVideoContainer ? "click_banner_video" :
                                    adContainer instanceof FullScreenVideoContainer ? "click_fullscreen_video" :
                                            adContainer instanceof NativeVideoContainer ? "click_native_video" : "",
                            sessionStartTime
                    );

                    // Template clicks on fullscreen containers carry the inner web view host when
                    // it is available, so the click can open inside it.
                    if ("template_click".equals(clickType)
                            && adContainer instanceof FullScreenVideoContainer) {
                        InnerWebViewHost host = null;
                        BaseTemplateLayer template = ((FullScreenVideoContainer) adContainer).template;
                        if (template != null) {
                            host = template.getWebViewHost();
                        }
                        if (host != null && ((WebViewTemplateLayer) host).isAvailable()) {
                            request.params.put("inner_web_view_host", host);
                        }
                    }

                    executor.execute(request);
                }
            }
        } catch (Exception e10) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    >> [VideoPlayPresenter] trackingClick Failed: ", e10));
        }
    }

    /**
     * Reports how the ad closed with the reward state, watch time and completion rate.
     */
    public final void trackCloseMetrics(String triggerType) {
        try {
            TrackManager.getInstance().track(
                    new TrackEventData(componentContext, "close")
                            .putData("close_type", triggerType)
                            .putData("is_rewarded", rewardGranted)
                            .putExtraData("watch_duration", watchDuration)
                            .putExtraData("completion_rate", completionRate));
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    >> [VideoPlayPresenter] trackCloseMetrics Failed: ", e));
        }
    }

    /**
     * Dismisses the disclaimer popup held by the disclaimer helper; errors are ignored.
     */
    public final void dismissCtaPopup() {
        try {
            if (ctaPopup != null) {
                PopupWindow popupWindow = ctaPopup.disclaimerPopup;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Detaches the player, the scroll listener and all pending handler messages so the tracker
     * stops pausing or playing the video.
     */
    public final void stopViewabilityTracking() {
        try {
            VideoVisibilityTracker tracker = viewabilityTracker;
            if (tracker != null) {
                tracker.player = null;
                View targetView = tracker.anchorView;
                if (targetView != null) {
                    tracker.removeScrollListener(targetView);
                }
                tracker.handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks OM to drop the view as a friendly obstruction; a null view returns at once.
     */
    public final void removeCtaPopupOmFriendlyObstruction(View obstructionView) {
        if (obstructionView == null) {
            return;
        }
        try {
            if (componentContext != null) {
                OMSDKApiProvider omSdkProvider = (OMSDKApiProvider) componentContext.get("om_sdk");
                if (omSdkProvider != null) {
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("view", obstructionView);
                    omSdkProvider.execute("removeFriendlyObstruction", param, null, componentContext, true, null);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] removeCtaPopupOmFriendlyObstruction Failed: ", e));
        }
    }

    /**
     * Reports time since load with the banner visibility settings; when "loadStartTime" is absent
     * the unboxing throws, the error is logged and no event is sent.
     */
    public final void trackVisibleMetrics() {
        try {
            long loadStartTime = componentContext != null ? (Long) componentContext.get("loadStartTime") : 0L;
            double visibilityThreshold = AdSettingManager.typeSettings.getBannerSetting().visibilityThreshold;
            long visibilityDuration = AdSettingManager.typeSettings.getBannerSetting().visibilityDuration;
            TrackManager.getInstance().track(
                    new TrackEventData(componentContext, "view_visible")
                            .putData("duration", SystemClock.elapsedRealtime() - loadStartTime)
                            .putExtraData("visibility_threshold", visibilityThreshold)
                            .putExtraData("visibility_duration", visibilityDuration));
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] tracVisibleMetrics Failed: ", e));
        }
    }

    /**
     * With impStandard 0 the impression fires before the player is prepared; the banner close
     * button is applied after the player request.
     */
    public final void startBannerVideo() {
        try {
            trackVisibleMetrics();
            if (impStandard == 0 && executor != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] callback by onFirstFrame!");
                onFirstFrame();
            }

            initVideoPlayer();

            BannerCloseHelper.applyBannerCloseButton(componentContext, adContainer, mainHandler);
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] startPlayBannerVideo Failed: ", e));
        }
    }

    /**
     * Runs once and only with an executor; the compare-and-set comes after the executor check, so
     * a call without one does not use up the flag. Full video ads get end card web view params and
     * a load start time before "first_frame" is sent.
     */
    public final void onFirstFrame() {
        try {
            if (executor == null) {
                return;
            }
            if (!firstFrameFired.compareAndSet(false, true)) {
                return;
            }
            if (lifecycleCallbacks != null) {
                lifecycleCallbacks.onVideoStart();
            }
            if (componentContext != null && adResponse != null && adResponse.isFullVideoType()) {
                componentContext.put("webViewParams", buildWebViewParams());
                componentContext.put("web_view_load_start_time", SystemClock.elapsedRealtime());
            }
            ApiRequest request = new ApiRequest();
            request.apiName = "first_frame";
            request.params.put("config", this.config);
            executor.execute(request);
            try {
                TrackManager.getInstance().track(
                        new TrackEventData(componentContext, "imp_standard")
                                .putExtraData("imp_standard", impStandard));
            } catch (Exception e) {
                VallaniaLog.AdLogEvent adLogEvent1 = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(adLogEvent1, VideoLogFormatter.format("    " +
                        ">> [VideoPlayPresenter] trackImpStandard Failed: ", e));
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter]  firstFrame Failed: ", e));
        }
    }

    /**
     * Switches a web-only ad to fallback: timers stop, unearned reward text is cleared and close
     * is enabled. If no impression happened, pendingStart makes the finish-or-close step and the
     * "onShowError" callback run once, using a default message when none is given.
     */
    public final void handleTemplateFallback(final int code, final String message) {
        if (hybridController != null) {
            try {
                hybridController.fallbackTriggered = true;
                hybridController.countdownCancelled = true;
                hybridController.closeTimer.cancel();
                hybridController.rewardTimer.cancel();
                hybridController.closeTimer.cancel();
                if (!hybridController.videoHost.presenter.rewardGranted) {
                    hybridController.videoHost.presenter.overlayState.ended = false;
                    hybridController.videoHost.presenter.overlayState.label = "";
                    hybridController.videoHost.presenter.refreshContainerOverlays();
                }
                hybridController.videoHost.presenter.showCloseButton();
                hybridController.videoHost.presenter.refreshContainerOverlays();
                if (!hybridController.videoHost.presenter.firstFrameFired.get() && hybridController.pendingStart.compareAndSet(false, true)) {
                    final String detail = TextUtils.isEmpty(message) ? "hybrid webOnly fallback before impression" : message;
                    hybridController.videoHost.presenter.showCloseButtonAndFinish();
                    if (hybridController.videoHost.presenter.componentContext != null && hybridController.videoHost.presenter.componentContext.componentHolder != null) {
                        ComponentError componentError = ComponentError.createCustomInternalMsg(code, detail);
                        hybridController.videoHost.presenter.componentContext.componentHolder.dispatchCallback("onShowError", componentError);
                    }
                }
            } catch (Exception e) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                        ">> [WebOnlyPlaybackController] handleTemplateFallback Failed: ", e));
            }
        }
    }

    /**
     * Fires when no page response arrived for a companion click: it drops the pending entry,
     * clears pendingCompanionIndex if it matches, and performs a template click for that index.
     */
    public final void onCompanionClickTimeout(int index) {
        try {
            companionRunnables.remove(index);
            if (pendingCompanionIndex == index) {
                pendingCompanionIndex = -1;
            }

            if (componentContext != null) {
                componentContext.put("endcard_companion_index", index);
            }
            handleAdClick("template_click", null);
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] onCompanionClickTimeout Failed: ", e));
        }
    }

    /**
     * Same start as banner, with the mute state resolved and applied to the container before the
     * player is prepared.
     */
    public final void startNativeVideo() {
        try {
            trackVisibleMetrics();
            if (impStandard == 0 && executor != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] callback by onFirstFrame!");
                onFirstFrame();
            }

            updateMuteState();
            if (adContainer != null) {
                adContainer.setMuted(muted);
            }

            initVideoPlayer();
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    >> [VideoPlayPresenter] startPlayNativeVideo Failed: ", e));
        }
    }

    /**
     * Reads the mute mode from the component holder as an Integer; any failure keeps
     * VIDEO_PLAY_MUTE. Every mode other than VIDEO_PLAY_NOT_MUTE ends up muted.
     */
    public final void updateMuteState() {
        int muteMode = DravivanConstant.VIDEO_PLAY_MUTE;
        try {
            if (componentContext != null) {
                muteMode = (Integer) componentContext.getComponentHolder();
            }
        } catch (Exception ignored) {
        }
        if (muteMode == DravivanConstant.VIDEO_PLAY_MUTE) {
            muted = true;
        } else {
            muted = muteMode != DravivanConstant.VIDEO_PLAY_NOT_MUTE;
        }
    }

    /**
     * Sets countdowns from the response before the player exists: with countdown 5 and duration 30
     * the wait is 5, while 0 or 40 use 30, and a duration of 0 keeps the countdown value. For
     * non-web-only reward ads a reward time outside 1 to the duration becomes the duration.
     * countdownInitialized is reset so initCountdown refines these from the real player duration.
     */
    public final void startFullScreenVideo() {
        try {
            updateMuteState();
            if (adContainer != null) {
                if (adContainer.isFullscreen() && adResponse != null) {
                    adContainer.applyOrientation(adResponse.getOrt());
                }
                adContainer.setMuted(muted);
            }
            if (adResponse != null) {
                this.countdownRemaining = adResponse.getCountdown();
                rewardCountdownRemaining = rewardTime = adResponse.getRewardTime();
                videoDuration = adResponse.getVideoDuration();
                countdownInitialized = false;
                countdownSkipped = false;
                int countdown = videoDuration;
                if (videoDuration <= 0 || (this.countdownRemaining > 0 && this.countdownRemaining <= videoDuration)) {
                    countdown = this.countdownRemaining;
                }
                this.countdownRemaining = countdown;
                totalCountdown = countdown;
                if (adResponse.isRewardAdType() && !webOnly && (adResponse.getRewardTime() <= 0 || adResponse.getRewardTime() > videoDuration)) {
                    rewardCountdownRemaining = rewardTime = videoDuration;
                }
            }
            VallaniaLog.logDuration(61);
            initVideoPlayer();
            VallaniaLog.logDuration(62);
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] startPlayFullScreenVideo Failed: ", e));
        }
    }

    /**
     * Without a context the ad activity is finished, and without a response a show failure is
     * reported. Otherwise impStandard is read first, because each start path checks it, before
     * branching by ad type; exceptions are logged and rethrown.
     */
    public final void startPlay() {
        try {
            if (componentContext == null) {
                TrackHelper.trackComponentContextNull("VideoPlayPresenter");
                ActivityFinishHelper.finishAdActivity();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] component context is null, return!");
                return;
            }
            VallaniaLog.logDuration(59);
            if (adResponse == null) {
                ComponentError error = ComponentError.createCustomMsg(ComponentError.SHOW_FAILED_AD_INVALID, "adResponse is null");
                ComponentErrorHandler.report(componentContext, error);
                return;
            }

            impStandard = adResponse.getImpStandard();

            if (adResponse.isBannerVideoAdType()) {
                startBannerVideo();
            } else if (adResponse.isNativeVideoType()) {
                startNativeVideo();
            } else {
                startFullScreenVideo();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to start play", e);
            throw e;
        }
    }

    /**
     * Reports the media URL and the MIME type recorded in the download cache, or an empty type
     * when the file has no cache entry.
     */
    public final void trackVideoPrepare(AdResponse response) {
        if (response == null) {
            return;
        }
        String mimeType = "";
        try {
            CacheHeaderModel headerModel = FileCache.getDownloadModel(response.getMediaFile());
            if (headerModel != null) {
                mimeType = headerModel.mimeType;
            }
            TrackManager.getInstance().track(
                    new TrackEventData(componentContext, "video_prepare")
                            .putData("video_url", response.getMediaFile())
                            .putExtraData("video_type", mimeType));
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] trackVideoPrepare Failed: ", e));
        }
    }

    /**
     * Always tracks the ad load and, when the first icon has a view tracking URL, the choice icon
     * view. Web-only ads stop there; others send "prepare_player" with the container view, mute
     * flag, four listeners bound to this presenter and a surface type of 0 for banner and 1
     * otherwise.
     */
    public final void initVideoPlayer() {
        TrackingApiProvider.callTrackingMethod(componentContext, "trackAdLoad");
        try {
            if (adResponse != null) {
                VideoResponse videoResponse = adResponse.getVideoResponse();
                if (videoResponse != null && videoResponse.getIcon() != null) {
                    Icon[] icons = videoResponse.getIcon();
                    if (icons != null && icons.length > 0) {
                        Icon icon = icons[0];
                        if (icon != null && !TextUtils.isEmpty(icon.getViewTracking()) && executor != null) {
                            ApiRequest request = new ApiRequest();
                            request.apiName = "ad_choice_view_track";
                            request.params.put("config", this.config);
                            executor.execute(request);
                        }
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] trackingViewTrack Failed: ", e));
        }
        VallaniaLog.logDuration(64);

        if (webOnly) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] webOnly skip initVideoPlayer");
            return;
        }

        try {
            HashMap<String, Object> params = new HashMap<>();
            if (adContainer != null) {
                params.put("containerView", adContainer.getVideoContainer());
            }
            VallaniaLog.logDuration(65);
            params.put("isMute", muted);
            params.put("progressListener", new VideoProgressListener(this));
            params.put("stateChangeListener", new VideoStateChangeListener(this));
            params.put("errorListener", new VideoErrorListener(this));
            params.put("firstFrameListener", new VideoFirstFrameListener(this));
            if (adResponse != null && adResponse.isBannerVideoAdType()) {
                params.put("surfaceType", 0);
            } else {
                params.put("surfaceType", 1);
            }
            trackVideoPrepare(adResponse);

            if (executor != null) {
                ApiRequest request = new ApiRequest();
                request.apiName = "prepare_player";
                request.params.put("config", this.config);
                request.params.put("playerParams", params);
                executor.execute(request);
            }
            VallaniaLog.logDuration(69);
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] initVideoPlayer Failed: ", e));
        }
    }

    /**
     * Tears down in order: monitors stop (a failure here logs and skips the rest), the web view
     * deferral is cleared, handler callbacks and companion fallbacks are dropped, the loading view
     * is hidden and the container destroyed, the receiver is unregistered, and finally the player
     * release is sent.
     */
    public final void destroy() {
        try {
            stopStuckMonitor();
            stopViewabilityTracking();
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] destroy Failed: ", e));
            return;
        }
        try {
            completionDeferred = false;
            InnerWebViewHost host = null;
            if (adContainer instanceof FullScreenVideoContainer) {
                BaseTemplateLayer template = ((FullScreenVideoContainer) adContainer).template;
                if (template != null) {
                    host = template.getWebViewHost();
                }
            }
            if (host != null) {
                ((WebViewTemplateLayer) host).closeListener = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
            companionRunnables.clear();
            pendingCompanionIndex = -1;
            if (adContainer != null) {
                AdViewHelper.hideLoadingView(adContainer.getContainerView());
                adContainer.destroy();
            }
            if (lifecycleReceiver != null) {
                lifecycleReceiver.unregister(lifecycleReceiver);
                lifecycleReceiver = null;
            }
            releaseResources();
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                    ">> [VideoPlayPresenter] destroy Failed: ", e));
        }
    }

    /**
     * Called on activity destroy: stops hybrid timers, drops the bridge and native callbacks,
     * destroys fullscreen containers, clears the handler and asks the registered VideoPlayer
     * provider to release, then unregisters the receiver.
     */
    public final void releasePlayer() {
        if (hybridController != null) {
            hybridController.released = true;
            hybridController.rewardTimer.cancel();
            hybridController.closeTimer.cancel();
        }
        hybridBridge = null;
        countdownSkipped = false;
        if (adContainer != null && adContainer instanceof FullScreenVideoContainer) {
            adContainer.destroy();
        }
        dismissCtaPopup();
        lifecycleCallbacks = null;
        mainHandler.removeCallbacksAndMessages(null);
        ApiProvider apiProvider = ApiRegistry.INSTANCE.getApiProvider("VideoPlayer");
        if (apiProvider instanceof VideoPlayerApiProvider) {
            ((VideoPlayerApiProvider) apiProvider).execute("release", null, null, componentContext, false, null);
        }
        if (lifecycleReceiver != null) {
            lifecycleReceiver.unregister(lifecycleReceiver);
            lifecycleReceiver = null;
        }
    }

    /**
     * Passes the click to AdViewHelper with a callback carrying the interaction type; a missing
     * container throws and is logged by the Throwable catch.
     */
    public final void handleAdClick(String interactionType, TemplateClickListener callback) {
        try {
            if (adResponse != null) {
                AdViewHelper.handleAdClick(adResponse, adContainer.getContainerView(),
                        new VideoClickCallback(this, interactionType, callback));
            }
        } catch (Throwable tx) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, LogFormatter.format("    >> [VideoPlayPresenter] handleAdClick, failed: ", tx));
        }
    }

    /**
     * Returns null unless there is a response, a video response, a companion, a context and a
     * Base64 end card URL; otherwise bundles the URL, MRAID, end card display type and a click
     * listener for the end card web view.
     */
    public final HashMap<String, Object> buildWebViewParams() {
        if (adResponse == null) {
            return null;
        }
        VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) {
            return null;
        }
        Companion companion = videoResponse.getCompanion();
        if (companion == null || componentContext == null) {
            return null;
        }
        String endCardUrl = companion.getEndCardTemplateUrl();
        if (TextUtils.isEmpty(endCardUrl) || !WebResourceCache.isBase64(endCardUrl)) {
            return null;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("urlParams", endCardUrl);
        params.put("mraidParams", companion.getEndCardMraid());
        params.put("displayTypeParams", DisplayType.END_CARD);
        params.put("listenerParams", new EndCardClickListener(companion, adResponse, componentContext));
        return params;
    }

    @Override
    public final void onCreated() {

    }

    @Override
    public final void onStarted() {

    }

    /**
     * Tells the bridge the page resumed and, with impStandard 0, fires the impression here. For
     * hybrid ads it dispatches the CTA timer event when no CTA popup is showing and, unless
     * released, restarts the timers, starting the reward timer only when impStandard is 0.
     */
    @Override
    public final void onResumed() {
        if (hybridBridge != null && hybridBridge.progressTracker != null) {
            hybridBridge.progressTracker.dispatch("onPageResumed", null);
        }
        if (executor != null && impStandard == 0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] callback by onActivityResumed!");
            onFirstFrame();
        }
        if (hybridController != null) {
            if (adContainer instanceof FullScreenVideoContainer) {
                FullScreenVideoContainer fullScreenVideoContainer = (FullScreenVideoContainer) adContainer;
                if (fullScreenVideoContainer.ctaPopup.overlay == null || !fullScreenVideoContainer.ctaPopup.overlay.isShowing()) {
                    hybridController.dispatchTimerEvent(HybridTemplateState.CTA_POP);
                }
            }
            boolean canStartCountdown = impStandard == 0;
            if (!hybridController.released) {
                hybridController.stopped = false;
                if (canStartCountdown) {
                    hybridController.maybeStartRewardTimer();
                }
                hybridController.maybeStartCloseCountdown();
                hybridController.dispatchTimerEvent(HybridTemplateState.LIFECYCLE);
            }
        }
    }

    /**
     * Tells the bridge the page paused and pauses the native view when skipPause allows it,
     * dismisses a showing CTA install popup, and for live hybrid ads marks the timers stopped and
     * records the lifecycle pause.
     */
    @Override
    public final void onPaused() {
        if (hybridBridge != null && hybridBridge.progressTracker != null) {
            hybridBridge.progressTracker.dispatch("onPagePaused", null);
        }
        // Repeats the native-fallback check at pause time alongside the skipPause flag set in the
        // constructor.
        if (!webOnly && !skipPause && !HybridTemplateRules.shouldUseNativeFallback(adResponse)) {
            if (videoView != null) {
                videoView.setPauseType(PauseType.Normal);
                videoView.pause();
            }
        }
        dismissCtaPopupOnLifecyclePause();
        if (hybridController != null && !hybridController.released) {
            hybridController.stopped = true;
            hybridController.addLifecycleListener(HybridTemplateState.LIFECYCLE);
        }
    }

    /**
     * Dismisses the CTA install popup without its animation and lets the popup's presenter close
     * its disclaimer popup; each level catches and logs its own failures.
     */
    private void dismissCtaPopupOnLifecyclePause() {
        try {
            if (adContainer instanceof FullScreenVideoContainer) {
                FullScreenVideoContainer fullContainer = (FullScreenVideoContainer) adContainer;
                if (fullContainer.ctaPopup.overlay != null && fullContainer.ctaPopup.overlay.isShowing()) {
                    CtaInstallPopupController dismiss = fullContainer.ctaPopup;
                    try {
                        if (dismiss.overlay != null && dismiss.overlay.isShowing()) {
                            CtaInstallPopupOverlay overlay = dismiss.overlay;
                            FrameLayout popupView = overlay.popupView;
                            overlay.dismissSilently();
                            if (dismiss.presenter != null) {
                                dismiss.presenter.dismissCtaPopup((View) popupView);
                            }
                        }
                    } catch (Exception e) {
                        VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                        VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                                ">> [CtaInstallPopupController] dismissForLifecycle Failed: ", e));
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, VideoLogFormatter.format("    " +
                            ">> [VideoPlayPresenter] dismissCtaPopupOnLifecyclePause Failed: ",
                    e));
        }
    }

    /**
     * Only the disclaimer popup is dismissed when the activity stops.
     */
    @Override
    public final void onStopped() {
        dismissCtaPopup();
    }

    /**
     * Releases the player, then asks the executor to destroy the web view when a config exists.
     */
    @Override
    public final void onDestroyed() {
        releasePlayer();
        if (executor != null && this.config != null) {
            ApiRequest request = new ApiRequest();
            request.apiName = "destroy_web_view";
            request.params.put("config", this.config);
            executor.execute(request);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {

    }

    /**
     * Thin aliases that map the component-facing names onto the presenter's own methods.
     */
    public final void handleFirstFrame() { onFirstFrame(); }

    public final void handleResume() { resumePlayback(); }

    public final void handlePause() { pausePlayback(); }

    // The names the components (TemplatePlayComponent, NativeVideoComponent) use for the same
    // members.
    public final Handler handler = mainHandler;

    /**
     * Same object as executor, assigned in the constructor.
     */
    public final MainThreadCallback callback;

    public final void play() { startPlay(); }

    /**
     * A close request from a component goes through the exit confirmation logic.
     */
    public final void closeAd(String triggerType) { doExitConfirm(triggerType); }

    /**
     * Tracks close metrics and finishes the activity directly, without sending onComplete.
     */
    public final void finishAd(String triggerType) { trackCloseMetrics(triggerType); finishActivity(); }

    /** Closing paths call this first, so the CTA install popup leaves without its exit animation. */
    public final void suppressAnimations() {
        if (adContainer instanceof FullScreenVideoContainer) {
            ((FullScreenVideoContainer) adContainer).ctaPopup.dismissForExit();
        }
    }
}
