/*
 * Shows a full-screen end card inside an AdActivity. It asks the executor for a ready web view
 * through a "get_web_view" event, mounts it in the inflated layout and attaches a click and error
 * listener. start binds the component to the activity and registers a lifecycle receiver.
 * initEndCard then runs from the executor's progress callback, and every failure ends in
 * handleDisplayError. Clicks, closes and lifecycle callbacks share the adView, handler, executor,
 * config and context fields, and each close or failure path sends "destroy_web_view" so the
 * executor can dispose of the web view.
 */
package com.vallania.sdk.flow.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.endcard.EndCardWebViewListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.view.AdViewController;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdvertiserInfo;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

@SceneComponent("endcard1_webview")
public class EndCardWebViewComponent extends BaseViewComponent implements AdActivityLifecycleReceiver.Listener {

    /**
     * Main-looper handler that carries the delayed close-button reveal and the deferred video
     * click; handleDisplayError and onDestroyed drop all of its pending work.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Web view controller handed back by the executor; it stays null until initEndCard runs, so
     * each lifecycle callback checks it first.
     */
    public AdViewController adView;
    public FrameLayout webViewContainer;
    public ImageView closeButton;
    /**
     * Set only by the delayed reveal in initEndCard; handleBackPressed reads it to decide whether
     * a back press closes the card.
     */
    public boolean closeButtonShown = false;
    /**
     * Last seen orientation, so onConfigurationChanged reacts only when the orientation actually
     * differs.
     */
    public int orientation;
    /**
     * Read from the companion in initEndCard and reported as web_load_type, "mraid" when true and
     * "html" otherwise, in click and close tracking.
     */
    public boolean isMraid = false;
    public int endCardWebViewType = 0;
    public AdActivity activity;
    public AdResponse adResponse;
    public JSONObject config;
    public CallbackWrapper executor;
    public ComponentContext context;
    public AdActivityLifecycleReceiver lifecycleReceiver;
    public DisclaimerPopup disclaimerPopup;
    /**
     * elapsedRealtime value taken when the card is reported shown; click and close durations are
     * milliseconds since it, and they are measured from 0 if the card never reached that point.
     */
    public long showStartTime;

    @Override
    public final void start(ComponentContext context, CallbackWrapper executor, JSONObject config) {
        // Every exception below, including the explicit throws, ends in handleDisplayError, which
        // reports a failed result through the executor.
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] start");
            this.startConfig = config;
            this.context = context;
            this.executor = executor;
            this.config = config;
            // An activity already held by this component is kept; otherwise it is read from the
            // shared context under "activity".
            if (activity == null) {
                activity = (AdActivity) context.get("activity");
            }

            // Passed to the lifecycle receiver created below.
            long broadcastId = (long) context.get("broadcast_id");
            // With no activity there is nowhere to show the card: the listener first gets
            // onShowError, and the throw then also routes to handleDisplayError.
            if (activity == null) {
                try {
                    context.listener.dispatch("onShowError", ComponentError.create(ComponentError.SHOW_FAILED_MISSING_ACTIVITY));
                }catch (Exception e){
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] Missing Activity: " + e);
                }
                throw new Exception("AdActivity not found or already destroyed");
            }

            activity.viewComponent = this; // 将当前组件绑定到 AdActivity
            // Registered at most once while held; onDestroyed unregisters it and nulls the field,
            // so a later start registers a new one.
            if (lifecycleReceiver == null) {
                lifecycleReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
                lifecycleReceiver.register(lifecycleReceiver, activity.getApplicationContext());
            }

            var contentLayout = activity.contentLayout;
            // Earlier content is cleared so the container holds only this card's layout.
            contentLayout.removeAllViews();
            adResponse = (AdResponse) context.get("show_ad");
            if (adResponse == null) {
                throw new RuntimeException("adResponse is null");
            }

            var contentView = activity.getLayoutInflater().inflate(R.layout.activity_zm_fullscreen_banner_vertical, null);
            registerControlView(contentView);
            contentLayout.addView(contentView);
            initDisclaimer(adResponse, contentView);
            webViewContainer = contentView.findViewById(R.id.layout_webview_container);
            // The starting orientation is recorded so onConfigurationChanged can detect a
            // rotation.
            orientation = this.activity.getResources().getConfiguration().orientation;

            // The executor supplies the web view asynchronously by calling progress with it. Only
            // an AdViewController that reports ready goes on to initEndCard; any other data,
            // including null, is handled as a display failure.
            ComponentIntermediateState intermediateState = new ComponentIntermediateState();
            intermediateState.type = "get_web_view";
            intermediateState.extras.put("config", config);

            intermediateState.progress = (componentName, data) -> {
                if (data instanceof AdViewController) {
                    AdViewController proxyView = (AdViewController) data;
                    if (proxyView.isReady()) {
                        initEndCard(proxyView);
                        return;
                    }
                }
                // WebView 未就绪，按展示失败处理
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] Routing to EndCardNativeComponent (Native View)");
                handleDisplayError(new RuntimeException("EndCardWebViewComponent: WebView not ready"));
            };
            executor.onEvent(intermediateState);
        } catch (Exception e) {
            handleDisplayError(e);
        }
    }

    @Override
    public final void onCreated() {
    }

    @Override
    public final void onStarted() {
    }

    /**
     * Pairs with onPaused: resume calls release and pause calls close on the same controller,
     * release being the same call initEndCard makes right after mounting.
     */
    @Override
    public final void onResumed() {
        if (adView != null) {
            adView.release();
        }
    }

    @Override
    public final void onPaused() {
        if (adView != null) {
            adView.close();
        }
    }

    @Override
    public final void onStopped() {
        // Any open disclaimer popup is dismissed when the activity stops, and a failing dismiss is
        // swallowed.
        try {
            if (disclaimerPopup != null) {
                disclaimerPopup.dismiss();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public final void onDestroyed() {
        // Pending handler tasks are dropped first so the close-button reveal or a deferred video
        // click cannot fire during teardown. The receiver is unregistered and the content cleared,
        // and the web view destroy event is sent last, only when start got far enough to store
        // executor and config.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] onDestroy ");
        try {
            handler.removeCallbacksAndMessages(null);

            if (adView != null) {
                adView.show();
            }

            if (lifecycleReceiver != null) {
                lifecycleReceiver.unregister(lifecycleReceiver);
                lifecycleReceiver = null;
            }

            if (activity != null) {
                activity.contentLayout.removeAllViews();
            }
            if (executor != null && config != null) {
                ComponentIntermediateState destroyWebViewState = new ComponentIntermediateState();
                destroyWebViewState.type = "destroy_web_view";
                destroyWebViewState.extras.put("config", config);
                executor.onEvent(destroyWebViewState);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [EndCardWebViewComponent]  onDestroyed Failed: ", e));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        try {
            // Only a real orientation change triggers release, but the stored orientation is
            // updated either way.
            if (orientation != newConfig.orientation && adView != null) {
                adView.release();
            }
            orientation = newConfig.orientation;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [EndCardWebViewComponent]  onConfigurationChanged Failed: ", e));
        }
    }

    @Override
    public final boolean handleBackPressed() {
        // Back is always consumed, even on failure. Until the close button appears a back press
        // does nothing; after that it closes the card like the button, with close type
        // "back_press".
        try {
            if (!closeButtonShown) {
                return true;
            }
            // 拦截返回按钮
            handleClose("back_press");
            return true;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [EndCardWebViewComponent]  handleBackPressed Failed: ", e));
            return true;
        }
    }


    public final void registerControlView(View contentView) {
        try {
            // The count and volume areas of the inflated layout are hidden for the end card.
            contentView.findViewById(R.id.count_fra).setVisibility(View.GONE);
            contentView.findViewById(R.id.volume_fra).setVisibility(View.GONE);

            // start assigns context before calling this, so the early return only applies without
            // a context; the close and choice listeners are then not attached.
            if (context == null){
                return;
            }

            closeButton = contentView.findViewById(R.id.ad_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    handleClose("button_click");
                }
            });

            View adChoiceView = contentView.findViewById(R.id.ed_ad_icon);
            adChoiceView.setOnClickListener(this::onChoiceClick);
            // The close button starts hidden, and the delayed task in initEndCard reveals it.
            closeButton.setVisibility(View.GONE);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [EndCardWebViewComponent] registerControlView Failed: ", e));
        }
    }

    public final void initEndCard(AdViewController adViewController) {
        // Mounts the controller's view, attaches the listener, schedules the close button and
        // reports the card shown. A missing container or companion throws, and the outer catch
        // turns it into a display error.
        try {
            adView = adViewController;
            if (adView == null) {
                throw new RuntimeException("adView is null");
            }
            if (webViewContainer == null) {
                throw new RuntimeException("webViewContainer is null");
            }
            Companion companion = getCompanion();
            if (companion == null || adResponse == null) {
                throw new RuntimeException("companion is null");
            }

            isMraid = companion.getEndCardMraid() == 1;
            endCardWebViewType = companion.getEndCardType();
            webViewContainer.addView(adView.getAdView());
            adView.setAdWebViewListener(new AdViewListenerImpl(companion, adResponse, context));

            // The countdown is in seconds; the long literal keeps the product in long arithmetic,
            // so a countdown of 5 gives a 5000 ms delay before the close button shows.
            long showCloseDelayMs = adResponse.getCountdown() * 1000L;
            handler.postDelayed(() -> {
                // closeButton is checked because registerControlView can return before assigning
                // it.
                if (closeButton != null) {
                    closeButtonShown = true;
                    closeButton.setVisibility(View.VISIBLE);
                    TrackManager.getInstance().trackEvent(new TrackEventData(context, "close_button_show"));
                }
            }, showCloseDelayMs);

            if (adView != null) {
                adView.release();
                // A failed notification is logged and rethrown, so the outer catch handles it as a
                // display failure.
                try {
                    notifyEndCardShown();
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [EndCardWebViewComponent]  callbackAdShow Failed: " + e);
                    throw e;
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " endcard banner isMraid=" + isMraid);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [EndCardWebViewComponent] endcardInit Failed: ", e));
            handleDisplayError(e);
        }
    }


    /**
     * 通知上层 endCard 已展示
     *
     * @throws Exception 如果 companion 为 null
     */
    public final void notifyEndCardShown() throws Exception {
        // onEndCardShow is dispatched once per activity, gated by activity.ready. The impression
        // tracking, showStartTime and web_ad_show run on every call, even when activity is null.
        if (getCompanion() == null) {
            throw new Exception("Companion is null");
        }
        if (activity != null && !activity.ready) {
            context.put("endcard_type", 1);
            context.put("endcard_webview_type", endCardWebViewType);
            context.listener.dispatch("onEndCardShow", null);
            activity.ready = true;
        }

        TrackingApiProvider.invokeTracking(context, "trackEndCardImpression");
        showStartTime = SystemClock.elapsedRealtime();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent]"
                + " callbackAdShow");
        TrackManager.getInstance().trackEvent(new TrackEventData(context, "web_ad_show"));
    }

    public final void initDisclaimer(AdResponse adResponse, View contentView) {
        try {
            // A disclaimer is shown only when the setting switch is 1, the ad is an interstitial
            // video or reward type, and it carries disclaimer data. Failures are caught here, so
            // start goes on without it.
            if (AppSettingHolder.DeviceFilter.settings.disclaimerSwitch != 1) return;
            if (adResponse == null || (!adResponse.isInterstitialVideoType() && !adResponse.isRewardAdType()))
                return;
            if (adResponse.getDisclaimer() == null) return;
            var disclaimerMenu = contentView.findViewById(R.id.disclaimerMenu);
            DisclaimerView disclaimerView = contentView.findViewById(R.id.disclaimerLayout);
            if (disclaimerView != null) {
                int textColor = Color.parseColor("#8C8C8C");
                disclaimerView.showDisclaimer(
                        contentView,
                        adResponse.getDisclaimer().title,
                        adResponse.getDisclaimer().content,
                        textColor);
            }
            if (disclaimerMenu != null) {
                disclaimerMenu.setVisibility(View.VISIBLE);
                disclaimerMenu.setOnClickListener(view -> toggleDisclaimer(adResponse, view));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardNativeComponent] initDisclaimer Failed: ", e));
        }
    }

    public final void handleDisplayError(Exception e) {
        // Two separate try blocks: a failing destroy event must not stop the failure result from
        // being reported.
        try {
            if (executor != null) {
                ComponentIntermediateState destroyWebViewState = new ComponentIntermediateState();
                destroyWebViewState.type = "destroy_web_view";
                destroyWebViewState.extras.put("config", config);
                executor.onEvent(destroyWebViewState);
            }
        } catch (Exception ignored) {
        }

        try {
            handler.removeCallbacksAndMessages(null);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to display endcard", e);
            // The reported error is SHOW_FAILED_INTERNAL_ERROR with the exception message
            // appended.
            notifyComponentResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "Failed to display endcard " + e.getMessage()), context);
        } catch (Exception ignored) {}
    }

    /**
     * Decides how a tap counts. With a click-through URL the tap is handled at once as
     * "endcard_click". Without one, a "video_click" is deferred by videoClickDelay, and a page
     * redirect inside that window cancels it and reports "endcard_click" with the redirect URL
     * instead; videoClicked lets only one of the two fire.
     */
    public class AdViewListenerImpl extends EndCardWebViewListener {
        public boolean videoClicked = false;
        public long lastClickTime = 0;
        public final Runnable videoClickRunnable = () -> {
            videoClicked = true;
            EndCardWebViewComponent.this.handleClick("video_click", null);
        };

        public AdViewListenerImpl(Companion companion, AdResponse adResponse, ComponentContext context) {
            super(companion, adResponse, context);
            enabled = true;
        }

        @Override
        public final void onAdClick() {
            // lastClickTime only moves on accepted taps, so taps at 0, 600 and 1200 ms accept the
            // first and third and ignore the second.
            long now = System.currentTimeMillis();
            // 1 秒内的重复点击忽略
            if (now - lastClickTime < 1000) {
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [EndCardWebViewComponent] onAdsStartClicked");
            lastClickTime = now;
            Companion companion = EndCardWebViewComponent.this.getCompanion();
            if (companion == null) {
                return;
            }

            String clickUrl = companion.getClickThroughUrl();
            if (!TextUtils.isEmpty(clickUrl)) {
                EndCardWebViewComponent.this.handleClick("endcard_click", clickUrl);
                return;
            }
            // 没有点击地址时，延迟后按视频点击处理
            videoClicked = false;
            EndCardWebViewComponent.this.handler.postDelayed(videoClickRunnable,
                    AppSettingHolder.DeviceFilter.settings.videoClickDelay);
        }

        @Override
        public final void onPageRedirect(String clickUrl) {
            try {
                // The pending video click is cancelled first. The redirect is then ignored if that
                // click already fired, or if a click-through URL exists, since onAdClick has
                // already handled that tap.
                EndCardWebViewComponent.this.handler.removeCallbacks(videoClickRunnable);
                if (videoClicked) {
                    return;
                }
                Companion companion = EndCardWebViewComponent.this.getCompanion();
                if (companion != null && !TextUtils.isEmpty(companion.getClickThroughUrl())) {
                    return;
                }
                videoClicked = true;
                EndCardWebViewComponent.this.handleClick("endcard_click", clickUrl);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorFormatter.format("    >> [EndCardWebViewComponent]  callbackAdClick Failed: ", e));
            }
        }

        @Override
        public final void onRenderProcessGone(RenderProcessGoneDetail detail, boolean multiProcess) {
            // Render-process loss is tracked as a show failure and then goes through handleClose
            // with "show_failed", so the executor still gets onComplete.
            super.onRenderProcessGone(detail, multiProcess);
            TrackHelper.trackEndcardShowFailed(EndCardWebViewComponent.this.getCompanion(),
                new ComponentError(ComponentError.CODE_RENDER_PROCESS_GONE,
                    "show failed render process gone error"), EndCardWebViewComponent.this.context);
            EndCardWebViewComponent.this.handleClose("show_failed");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] handlerShowFailed");
        }

        @Override
        public final void onLoadErrorWithState(ComponentError error, boolean a) {
            // Load errors take the same path as render-process loss: track the show failure, then
            // close with "show_failed".
            super.onLoadErrorWithState(error, a);
            TrackHelper.trackEndcardShowFailed(EndCardWebViewComponent.this.getCompanion(), error,
                    EndCardWebViewComponent.this.context);
            EndCardWebViewComponent.this.handleClose("show_failed");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewComponent] handlerShowFailed");

        }
    }

    public final Companion getCompanion() {
        // Returns null when the response, its video response or the companion is missing.
        if (adResponse == null) {
            return null;
        }
        VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) return null;
        Companion companion = videoResponse.getCompanion();
        return companion;
    }

    public final void handleClose(String closeType) {
        // The destroy event goes first, and its failures are ignored so onComplete and the close
        // metrics still run.
        try {
            if (executor != null) {
                ComponentIntermediateState destroyWebViewState = new ComponentIntermediateState();
                destroyWebViewState.type = "destroy_web_view";
                destroyWebViewState.extras.put("config", config);
                executor.onEvent(destroyWebViewState);
            }
        } catch (Exception ignored) {
        }

        if (executor != null) {
            executor.onComplete();
        }
        trackCloseMetrics(closeType);
    }

    private void trackCloseMetrics(String closeType) {
        try {
            // duration counts from showStartTime; a card shown at 10000 ms of elapsed time and
            // closed at 25000 ms reports 15000.
            TrackManager.getInstance().trackEvent(new TrackEventData(context, "endcard_close")
                    .putExtra("web_load_type", isMraid ? "mraid" : "html")
                    .putParam("endcard_webview_type", endCardWebViewType)
                    .putExtra("close_type", closeType)
                    .putExtra("duration", SystemClock.elapsedRealtime() - showStartTime));

            TrackManager.getInstance().trackEvent(new TrackEventData(context, "close")
                    .putExtra("close_type", closeType)
                    .putExtra("is_rewarded", false));
        } catch (Exception ignore) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [EndCardWebViewComponent] trackCloseMetrics failed: ", ignore));
        }
    }

    public final void handleClick(String type, String clickUrl) {
        // Four independently guarded steps, so one failure does not stop the rest: the executor
        // event, click_start, the adClick dispatch and endcard_click tracking. The executor
        // reports outcomes back through trackClickResult, and clickUrl is added only when
        // non-empty.
        if (executor != null) {
            try {
                ComponentIntermediateState state = new ComponentIntermediateState();
                state.type = type;
                state.extras.put("config", config);
                state.progress = this::trackClickResult;
                if (!TextUtils.isEmpty(clickUrl))
                    state.extras.put("clickUrl", clickUrl);
                executor.onEvent(state);
            } catch (Exception ignored) {
            }
        }

        try {
            TrackManager.getInstance().trackEvent(new TrackEventData(context, "click_start")
                    .putExtra("click_start_time", System.currentTimeMillis()));
        } catch (Exception ignored) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [EndCardWebViewComponent] Failed send ad click: ", ignored));
        }

        if (context != null) {
            try {
                context.listener.dispatch("adClick", null);
            } catch (Exception ignored) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorFormatter.format("    >> [EndCardWebViewComponent] Failed send ad click: ", ignored));
            }
        }
        try {
            TrackManager.getInstance().trackEvent(new TrackEventData(context, "endcard_click")
                    .putExtra("web_load_type", isMraid ? "mraid" : "html")
                    .putParam("endcard_webview_type", endCardWebViewType)
                    .putExtra("duration", SystemClock.elapsedRealtime() - showStartTime));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [EndCardWebViewComponent]  callbackAdClick Failed: ", e));
        }
    }

    public final void trackClickResult(String componentType, Object data) {
        // Progress callback for click events. ClickResult is tracked as "click" with its final URL
        // and TrackResult as "track_click"; null and any other type are ignored.
        if (data == null) return;
        try {
            if (data instanceof ClickResult) {
                ClickResult result = (ClickResult) data;
                String finalUrl = result.clickFinalUrl;
                TrackManager.getInstance().trackEvent(
                        new TrackEventData(context, "click")
                                .putExtra("click_url", finalUrl));

            } else if (data instanceof TrackResult) {
                TrackResult result = (TrackResult) data;
                boolean success = result.success;
                String url = result.trackUrl;
                TrackManager.getInstance().trackEvent(
                        new TrackEventData(context, "track_click")
                                .putExtra("tracking_status", success)
                                .putExtra("track_url", url));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [EndCardWebViewComponent]  trackingClickFinal Failed: ", e));
        }
    }

    public final void onChoiceClick(View view) {
        // Forwards the choice tap to the executor; nothing happens without one.
        if (executor != null) {
            ComponentIntermediateState data = new ComponentIntermediateState();
            data.type = "dravivan_choice_click";
            data.extras.put("config", config);
            executor.onEvent(data);
        }
    }

    public final void toggleDisclaimer(AdResponse adResponse, View anchorView) {
        Context context = anchorView.getContext();
        AdvertiserInfo disclaimer = adResponse.getDisclaimer();
        try {
            // A tap while the popup is showing only dismisses it; otherwise a new popup replaces
            // the stored one and opens at the tapped view.
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss();
                return;
            }

            disclaimerPopup = new DisclaimerPopup(context, disclaimer);
            disclaimerPopup.showAtAnchor(anchorView);
        } catch (Exception ignored) {
        }
    }
}
