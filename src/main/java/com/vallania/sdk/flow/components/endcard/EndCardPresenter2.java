/*
 * Drives a companion end card in a web or native container. After construction the caller loads
 * one of the two variants. Each variant shows the container, schedules when the close button may
 * appear from the ad unit's closeButtonDelay setting, and reports the end-card impression. Clicks
 * are debounced and either reported at once with the companion's click-through URL or deferred
 * until the web view navigates, with a timed fallback to a video click; all timers run on one
 * main-thread Handler, which destroyPresenter clears. Back presses, render crashes and show
 * failures all end in closeEndCard, which tracks close metrics, posts cleanup messages to the flow
 * executor and finishes it.
 */
package com.vallania.sdk.flow.components.endcard;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.endcard.EndCardCompanionComponent;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.view.AdViewHost;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.helper.AdClickUtils;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.EventMessage;
import com.vallania.sdk.track.AdTracker;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

import org.json.JSONObject;

public final class EndCardPresenter2 extends EndCardCompanionComponent {
    public final EndCardContainer container;
    public final ComponentContext context;
    public final JSONObject config;
    public final FlowExecutor executor;

    /**
     * Main-looper handler shared by the close-button timer, the countdown task and the click
     * fallback; removing its callbacks in destroyPresenter cancels all of them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AdResponse adResponse2;

    /**
     * Raw MRAID value from the companion, converted by AdResponse.getMraidType only when events
     * are tracked.
     */
    public int mraidType = 0;
    /**
     * Companion's end card type; it is stored in the context as endcard_webview_type only when it
     * is above zero.
     */
    public int endCardType = 0;
    /**
     * elapsedRealtime at the moment the end card was reported shown, used as the base for the
     * endcard_close duration.
     */
    public long shownTime;
    public int lastState;
    /**
     * 2 for an EndCardNativeContainer, otherwise 1; it is written into the context and gates the
     * endcard2_close message.
     */
    public int presentationType = 1;
    /**
     * True once the pending click has been resolved, either by a URL change or by the video-click
     * fallback, so a later URL change cannot report a second click.
     */
    public boolean clickHandled = false;
    /**
     * Wall-clock time of the last click that passed the one-second debounce.
     */
    public long lastClickTime = 0;
    public long lastEventTime;
    /**
     * Set when the web close button is revealed; onBackPressed closes the end card only while this
     * is true.
     */
    public boolean closeButtonVisible = false;

    public EndCardPresenter2(EndCardContainer container, ComponentContext context,
                             AdResponse adResponse2, FlowExecutor executor,
                             JSONObject config) {
        // getCompanion is static and null-safe, so it can derive the companion before the
        // superclass is built, even when the response or its video response is null.
        super(getCompanion(adResponse2), adResponse2, context);
        this.container = container;
        this.context = context;
        this.adResponse2 = adResponse2;
        this.executor = executor;
        this.config = config;

        loaded = true;
        try {
            // Only EndCardNativeContainer yields 2; EndCardNativeContainer2, any other container
            // and a null container all stay at 1.
            if (container instanceof EndCardNativeContainer) {
                presentationType = 2;
            } else if (container instanceof EndCardNativeContainer2) {
                presentationType = 1;
            } else {
                presentationType = 1;
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = BannerLogFormatter.format("    >> [EndCardPresenter] set EndCardPresenter construct Failed: ", e);
            VallaniaLog.log(logEvent, str);
            throw e;
        }

        if (container != null) {
            try {
                // Unlike the rethrown failure above, a failure while installing the click listener
                // is only logged, and construction still completes.
                container.setClickListener(new EndCardPresenter(this));
            } catch (Exception e) {
                VallaniaLog.AdLogEvent logEvent2 = VallaniaLog.AdLogEvent.CUSTOM;
                String str2 = BannerLogFormatter.format("    >> [EndCardPresenter] setupClickListeners Failed: ", e);
                VallaniaLog.log(logEvent2, str2);
            }
        }
    }

    public static Companion getCompanion(AdResponse response) {
        if (response == null) return null;
        VideoResponse videoResponse = response.getVideoResponse();
        if (videoResponse == null) return null;
        return videoResponse.getCompanion();
    }

    /**
     * Needs a non-null container, response, host view and companion; each missing one raises an
     * exception that reaches the caller unchanged through sneakyThrow.
     */
    public final void loadWebEndCard(AdViewHost baseAdView) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [EndCardPresenter] start loading WebView EndCard");
            if (container == null) throw new Exception("container is null");
            if (adResponse2 == null) throw new Exception("adResponse is null");
            if (baseAdView == null) throw new Exception("baseAdView is null");

            Companion companion = getCompanion(adResponse2);
            if (companion == null) throw new Exception("companion is null");

            // Read before showing, so the later web_ad_show and endcard_close events carry the
            // right type.
            mraidType = companion.getEndCardMraid();
            endCardType = companion.getEndCardType();

            container.showWeb(baseAdView, this);
            // The close-button delay, in seconds, is looked up under the rewarded-video or
            // interstitial settings for this ad unit.
            int leastSecond = SettingManager.instance.getAdUnitSettings(
                    adResponse2.isRewardAdType() ? AdType.REWARDED_VIDEO : AdType.INTERSTITIAL,
                    adResponse2.getAdUnitId()
            ).closeButtonDelay;

            // Converts seconds to milliseconds, so a delay of 5 reveals the close button and
            // tracks close_button_show 5000 ms after showing; the cast assumes the container is a
            // BaseFullscreenContainer.
            handler.postDelayed(() -> {
                if (container != null) {
                    closeButtonVisible = true;
                    ((BaseFullscreenContainer) container).showCloseButton();
                    EventTracker.getInstance().track(
                            new TrackEvent(context, "close_button_show")
                    );
                }
            }, leastSecond * 1000);
            baseAdView.pause();
            try {
                notifyEndCardShown();
            } catch (Exception e) {
                VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
                String str = BannerLogFormatter.format("    >> [EndCardPresenter]  callbackAdShow Failed: ", e);
                VallaniaLog.log(logEvent, str);
                throw e;
            }
        } catch (Throwable t) {
            // Rethrows the original exception unchecked, so the method needs no throws clause.
            throw sneakyThrow(t);
        }
    }

    public final void loadNativeEndCard() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [EndCardPresenter] start loading Native EndCard");
            if (container == null) throw new Exception("container is null");
            if (adResponse2 == null) throw new Exception("adResponse is null");

            // The native layout receives the whole response rather than the companion.
            container.showNative(adResponse2);
            int leastSecond = SettingManager.instance.getAdUnitSettings(
                    adResponse2.isRewardAdType() ? AdType.REWARDED_VIDEO : AdType.INTERSTITIAL,
                    adResponse2.getAdUnitId()
            ).closeButtonDelay;
            // Unlike the web path, the delay is handed to CountdownTask, which is posted
            // immediately instead of delayed.
            handler.post(new CountdownTask(this, leastSecond));
            notifyEndCardShown();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Handles a click on the end card. A click within one second of the last accepted click is
     * dropped: clicks at 1000 and 1800 ms keep only the first, while one at 2100 ms passes.
     */
    @Override
    public final void onCloseRequested() {
        try {
            long now = System.currentTimeMillis();
            if (now - lastClickTime < 1000) return;

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [EndCardPresenter] onAdsStartClicked");
            // Updated only after the debounce passes, so dropped clicks do not extend the window.
            lastClickTime = now;

            Companion companion = getCompanion(adResponse2);
            if (companion == null) return;

            // A companion with a click-through URL has its click reported at once. Without one,
            // the click waits for the web view to navigate, and videoClickTask fires after
            // videoClickDelay ms if no navigation arrives.
            String clickUrl = companion.getClickThroughUrl();
            if (!TextUtils.isEmpty(clickUrl)) {
                handleEndCardClick("endcard_click", clickUrl);
            } else {
                // Reset so the next onUrlChanged or the fallback can resolve this click.
                clickHandled = false;
                handler.postDelayed(videoClickTask, SettingsHolder.instance.globalSettings.videoClickDelay);
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = BannerLogFormatter.format("    >> [EndCardPresenter] onAdsStartClicked Failed: ", e);
            VallaniaLog.log(logEvent, str);
        }
    }

    // Falls back to a video click when no URL change arrives in time.
    public final Runnable videoClickTask = () -> {
        // Marks the click resolved first, so a URL change that arrives later is ignored; the click
        // is reported with no URL.
        clickHandled = true;
        handleEndCardClick("video_click", null);
    };

    @Override
    public final void onUrlChanged(String url) {
        try {
            // Any navigation cancels the pending fallback, even when the navigation is then
            // ignored below.
            handler.removeCallbacks(videoClickTask);
            if (clickHandled) return;

            // With a click-through URL the click was already reported in onCloseRequested, so the
            // navigation is not reported again.
            Companion companion = getCompanion(adResponse2);
            if (companion != null && !TextUtils.isEmpty(companion.getClickThroughUrl())) {
                return;
            }
            clickHandled = true;
            // Reports the navigated URL as the click target.
            handleEndCardClick("endcard_click", url);
        } catch (Exception e) {
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = BannerLogFormatter.format("    >> [EndCardPresenter] callbackAdClick Failed: ", e);
            VallaniaLog.log(logEvent, str);
        }
    }

    @Override
    public final void onRenderProcessGone(RenderProcessGoneDetail detail, boolean doCelebrate) {
        try {
            // Calls the superclass handler first, then records a render-process-gone error against
            // the companion and closes the end card.
            super.onRenderProcessGone(detail, doCelebrate);
            AdTracker.trackError(getCompanion(adResponse2), new ComponentError(ComponentError.CODE_RENDER_PROCESS_GONE, "show failed render process gone error"), context);
            closeEndCard();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [EndCardPresenter] handleShowFailed");
        } catch (Exception e) {
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = BannerLogFormatter.format("    >> [EndCardPresenter] onRenderProcessGone Failed: ", e);
            VallaniaLog.log(logEvent, str);
        }
    }

    @Override
    public final void onAdShowFailed(ComponentError error, boolean doCelebrate) {
        try {
            super.onAdShowFailed(error, doCelebrate);
            // The error passed in is recorded as given, then the end card closes the same way as
            // after a render crash.
            AdTracker.trackError(getCompanion(adResponse2), error, context);
            closeEndCard();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [EndCardPresenter] handleShowFailed");
        } catch (Exception failedException) {
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = BannerLogFormatter.format("    >> [EndCardPresenter] callbackAdShowFailed Failed: ", failedException);
            VallaniaLog.log(logEvent, str);
        }
    }

    /**
     * Dispatches onEndCardShow and stores the end-card values in the flow context only the first
     * time, guarded by the isEndcardShown flag. The impression API call, shownTime and the
     * web_ad_show event run on every call.
     */
    public final void notifyEndCardShown() {
        try {
            boolean isAdShown = false;
            if (context != null) {
                Boolean isAdShownBoolean = (Boolean) context.getValue("isEndcardShown");
                isAdShown = isAdShownBoolean != null && isAdShownBoolean;
            }
            if (context != null && !isAdShown) {
                try {
                    context.setValue("endcard_type", presentationType);
                    int webViewType = endCardType;
                    // A zero or negative type leaves any earlier endcard_webview_type value
                    // unchanged.
                    if (webViewType > 0) {
                        context.setValue("endcard_webview_type", webViewType);
                    }
                    context.eventDispatcher.dispatch("onEndCardShow", null);
                    // Set after the dispatch, so if dispatch throws, the flag stays unset and a
                    // later call tries again.
                    context.setValue("isEndcardShown", true);
                } catch (Exception isAdShownBoolean2) {
                    VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
                    String str = new StringBuilder("    >> [EndCardPresenter] Failed send show endcard: ").append(isAdShownBoolean2).toString();
                    VallaniaLog.log(logEvent, str);
                }
            }
            TrackingApiProvider.callApi(context, "trackEndCardImpression");
            shownTime = SystemClock.elapsedRealtime();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardPresenter] callbackAdShow");
            // web_ad_show is tracked only for web end cards, detected by the container having a
            // web view.
            if (container.getWebView() != null) {
                String webMraidType = AdResponse.getMraidType(mraidType);
                EventTracker.getInstance().track(new TrackEvent(context, "web_ad_show")
                        .addParam("web_load_type", webMraidType));
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = BannerLogFormatter.format("    >> [EndCardPresenter] callbackAdShow Failed: ", e);
            VallaniaLog.log(logEvent, str);
        }
    }

    /**
     * Returns true when the back press was consumed by closing. It returns false before the close
     * button is visible, or on failure, so the caller handles the press.
     */
    public final boolean onBackPressed() {
        try {
            if (!closeButtonVisible) return false;
            closeEndCard();
            return true;
        } catch (Exception e) {
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = BannerLogFormatter.format("    >> [EndCardPresenter] handleBackPress Failed: ", e);
            VallaniaLog.log(logEvent, str);
            return false;
        }
    }

    public final void destroyPresenter() {
        try {
            // Clears every pending task on the shared handler before the container is destroyed,
            // so no timer runs against a destroyed container.
            handler.removeCallbacksAndMessages(null);
            if (container != null) {
                // Blocks quick repeat clicks on the view before it is torn down.
                AdClickUtils.blockQuickClick(container.getView());
                container.destroy();
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = BannerLogFormatter.format("    >> [EndCardPresenter] destroy Failed: ", e);
            VallaniaLog.log(logEvent, str);
        }
    }

    public final void closeEndCard() {
        try {
            // Metrics are tracked first while the container and shownTime are still set, then the
            // cleanup messages are posted, and finish is called only after both posts.
            trackCloseMetrics();

            EventMessage message;
            // Type-2 native end cards post endcard2_close with the config; without an executor or
            // config the message is skipped.
            if (presentationType == 2 && executor != null && config != null) {
                message = new EventMessage();
                message.name = "endcard2_close";
                message.params.put("config", config);
                executor.post(message);
            }

            // Web end cards also ask the executor to destroy their web view.
            if (container.getWebView() != null && executor != null && config != null) {
                message = new EventMessage();
                message.name = "destroy_web_view";
                message.params.put("config", config);
                executor.post(message);
            }
            if (executor != null) {
                executor.finish();
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = BannerLogFormatter.format("    >> [EndCardPresenter] handleCloseClick Failed: ", e);
            VallaniaLog.log(logEvent, str);
        }
    }

    /**
     * The trigger label and optional URL are wrapped in an EndCardClickHandler and handed, with
     * the ad type and container view, to AdClickUtils.handleAdClick; nothing happens without a
     * response.
     */
    public final void handleEndCardClick(final String clickTrigger, final String doorbellUrl) {
        try {
            AdResponse adResponse = this.adResponse2;
            if (adResponse == null) return;
            AdClickUtils.handleAdClick(adResponse.getAdType(), container.getView(),
                    new EndCardClickHandler(this, clickTrigger, doorbellUrl));
        } catch (Throwable devnull) {
            // Any Throwable is logged and swallowed, so a click failure does not reach the caller.
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = LogFormatter.format("    >> [EndCardPresenter] callbackAdClick Failed: ", devnull);
            VallaniaLog.log(logEvent, str);
        }
    }

    /**
     * Builds the generic close event first but tracks it last, after the web-only endcard_close
     * event.
     */
    public final void trackCloseMetrics() {
        Boolean isRewarded = null;
        try {
            if (context != null) {
                isRewarded = (Boolean) context.getValue("reward_available");
            }
            // A missing reward_available value counts as not rewarded.
            TrackEvent builder = new TrackEvent(context, "close")
                    .addParam("close_type", "button_click")
                    .addBooleanParam("is_rewarded", isRewarded != null && isRewarded);

            // Duration is measured from notifyEndCardShown on elapsedRealtime, so an end card
            // shown at 50000 and closed at 62000 reports 12000 ms.
            if (container.getWebView() != null) {
                String webMraidType = AdResponse.getMraidType(mraidType);
                EventTracker.getInstance().track(new TrackEvent(context, "endcard_close")
                        .addParam("web_load_type", webMraidType)
                        .addExtra("endcard_webview_type", endCardType)
                        .addParam("close_type", "button_click")
                        .addParam("duration", SystemClock.elapsedRealtime() - shownTime));
            }
            EventTracker.getInstance().track(builder);
        } catch (Exception e) {
            VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = BannerLogFormatter.format("    >> [EndCardPresenter] trackCloseMetrics failed: ", e);
            VallaniaLog.log(logEvent, str);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, is thrown as is;
        // the return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
