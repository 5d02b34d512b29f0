/*
 * Runs the end card shown after a video ad: it prepares a web or native container, decides when
 * the close button appears, and reports impressions, clicks and closes. loadWebEndCard or
 * loadNativeEndCard sets up the container, then calls showEndCard and notifyEndCardShown.
 * showEndCard either hands off to a mini card or schedules the close button. Clicks go from
 * onAdsStartClicked, which reports at once or arms a timer, to onAdClicked, which cancels it, with
 * videoClicked shared so both don't report the same click. Back presses and show failures go
 * through handleCloseClick, and every delayed task runs on one main-looper Handler that
 * destroyEndCard clears.
 */
package com.vallania.sdk.flow.components.endcard;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.ads.banner.ErrorMessageFormatter;
import com.vallania.sdk.base.common.AdConfig;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.endcard.BaseEndCardPresenter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.GlobalConfig;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.common.setting.model.SettingUnitConfig;
import com.vallania.sdk.base.common.view.BaseAdView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.helper.ClickBinder;
import com.vallania.sdk.flow.components.video.template.style.TemplateStyleManager;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyles;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.AdExecutor;
import com.vallania.sdk.flow.model.ClickEvent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.ShowFailureTracker;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

public final class EndCardPresenter2 extends BaseEndCardPresenter {
    public final AdResponse adResponse;
    public final EndCardView container;
    public final FlowContext context;
    public final JSONObject config;
    public final AdExecutor executor;
    public final Handler mainHandler;
    /**
     * 2 only when the container is an EndCardNativeView2, else 1; it is written to the context as
     * "endcard_type" and decides whether closing dispatches "endcard2_close".
     */
    public int endCardType;
    /**
     * Copied from the companion in loadWebEndCard and turned into a load-type label by
     * AdResponse.getMraidType for web tracking events.
     */
    public int endCardMraid;
    /**
     * The companion's end card type; it is only put into the context when greater than zero.
     */
    public int webViewType;
    /**
     * Elapsed-realtime stamp taken at impression; trackCloseMetrics measures the close duration
     * from it.
     */
    public long showTimeMillis;
    public int flowState;
    /**
     * Set once a click has been reported by the timer or by onAdClicked, so the other path skips
     * it.
     */
    public boolean videoClicked;
    /**
     * Wall-clock time of the last accepted onAdsStartClicked; calls within 1000 ms of it are
     * dropped.
     */
    public long lastClickTimeMillis;
    public long lastCloseTimeMillis;
    public final Runnable clickTimeoutTask;
    /**
     * Becomes true when the close button is shown; handleBackPress only closes the ad after that.
     */
    public boolean closeButtonShown;

    /**
     * The super call receives the companion via findCompanion, which tolerates a null response, so
     * construction does not fail on a missing video response.
     */
    public EndCardPresenter2(final EndCardView container, final FlowContext context, final AdResponse adResponse, final AdExecutor executor, final JSONObject config) {
        super(findCompanion(adResponse), adResponse, context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.endCardMraid = 0;
        this.webViewType = 0;
        this.endCardType = 1;
        this.videoClicked = false;
        this.lastClickTimeMillis = 0L;
        // Reports a video click when the end card itself did not report a click in time
        this.clickTimeoutTask = () -> {
            videoClicked = true;
            trackAdClick("video_click", null);
        };
        this.closeButtonShown = false;
        this.container = container;
        this.context = context;
        this.adResponse = adResponse;
        this.executor = executor;
        this.config = config;
        this.isEndCard = true;
        try {
            // Any container that is not an EndCardNativeView2, including null, leaves the type at
            // 1.
            if (container instanceof EndCardNativeView2) {
                this.endCardType = 2;
            }
            else if (container instanceof EndCardNativeContainer) {
                this.endCardType = 1;
            }
            else {
                this.endCardType = 1;
            }
        }
        catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] set EndCardPresenter construct Failed: ", ex));
            throw ex;
        }
        if (container != null) {
            try {
                // The listener routes the view's click callbacks back into this presenter; if
                // wiring fails it is only logged and the presenter still builds.
                container.setClickListener(new EndCardViewListener(this));
            }
            catch (Exception ex) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] setupClickListeners Failed: ", ex));
            }
        }
    }

    /**
     * Returns null when the response or its video response is missing, so callers need only check
     * the returned companion.
     */
    public static Companion findCompanion(final AdResponse adResponse) {
        if (adResponse == null) {
            return null;
        }
        final VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) {
            return null;
        }
        return videoResponse.getCompanion();
    }

    @Override
    public final void onAdsStartClicked() {
        try {
            final long currentTimeMillis = System.currentTimeMillis();
            // Debounce: after an accepted click at 4500 ms, a click at 5000 ms gives 500 < 1000
            // and is ignored; the stamp is only moved for accepted clicks, so dropped clicks don't
            // extend the window.
            if (currentTimeMillis - this.lastClickTimeMillis < 1000L) {
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardPresenter] onAdsStartClicked");
            this.lastClickTimeMillis = currentTimeMillis;
            final Companion companion = findCompanion(this.adResponse);
            if (companion == null) {
                return;
            }
            final String clickThroughUrl = companion.getClickThroughUrl();
            // With a click-through URL the click is reported at once under that URL; without one,
            // the timer waits the configured delay for onAdClicked to report the content's own
            // click.
            if (!TextUtils.isEmpty(clickThroughUrl)) {
                this.trackAdClick("endcard_click", clickThroughUrl);
            }
            else {
                this.videoClicked = false;
                this.mainHandler.postDelayed(this.clickTimeoutTask, GlobalConfig.instance.settings.videoClickDelayMillis);
            }
        }
        catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] onAdsStartClicked Failed: ", ex));
        }
    }

    @Override
    public final void onAdClicked(final String str) {
        try {
            // Cancels the pending timer first so it cannot also fire after this call.
            this.mainHandler.removeCallbacks(this.clickTimeoutTask);
            // The timer already fired and reported this click as "video_click".
            if (this.videoClicked) {
                return;
            }
            Companion companion = findCompanion(this.adResponse);
            // With a click-through URL, onAdsStartClicked already reported the click, so this one
            // is skipped.
            if (companion != null && !TextUtils.isEmpty(companion.getClickThroughUrl())) {
                return;
            }
            this.videoClicked = true;
            this.trackAdClick("endcard_click", str);
        }
        catch (Exception obj) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] callbackAdClick Failed: ", obj));
        }
    }

    /**
     * Does not send anything itself: it binds an EndCardClickListener holding the event name and
     * URL to the content view through ClickBinder, keyed by the ad type.
     */
    public final void trackAdClick(final String s, final String s2) {
        try {
            if (this.adResponse == null) {
                return;
            }
            ClickBinder.bind(this.adResponse.getAdType(), this.container.getContentView(), new EndCardClickListener(this, s, s2));
        }
        catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardPresenter] callbackAdClick Failed: ", t));
        }
    }

    /**
     * The flag picks the close path: true (web) shows the button after the delay and tracks
     * "close_button_show", false (native) posts a CountdownTask.
     */
    public final void showEndCard(final boolean b) {
        SettingUnitConfig settingUnitConfig;
        if (this.adResponse == null) {
            settingUnitConfig = null;
        }
        else {
            AdConfig adConfig;
            if (this.adResponse.isRewardAdType()) {
                adConfig = AdConfig.REWARDED_VIDEO;
            }
            else {
                adConfig = AdConfig.INTERSTITIAL;
            }
            settingUnitConfig = SettingManager.instance.getUnitConfig(adConfig, this.adResponse.getAdUnitId());
        }
        // Close delay in seconds from the unit settings, or 5 when there are no settings.
        int n;
        if (settingUnitConfig != null) {
            n = settingUnitConfig.closeDelay;
        }
        else {
            n = 5;
        }
        final EndCardConfig create = EndCardConfigFactory.create(settingUnitConfig, this.adResponse);
        // Rewarded ads without a next scene may show a mini end card instead
        if (this.adResponse != null && this.adResponse.isRewardAdType() && (this.config == null || TextUtils.isEmpty(this.config.optString("nextScene", "")))) {
            boolean b2 = false;
            // A type 2 mini card needs a non-empty title, image URL and icon URL; type 1 needs
            // none of them.
            if (create.type == 2) {
                final AdJsonBody adJsonBody = this.adResponse.getAdJsonBody();
                b2 = adJsonBody != null && !TextUtils.isEmpty(adJsonBody.getTitle()) && !TextUtils.isEmpty(adJsonBody.getImageUrl()) && !TextUtils.isEmpty(adJsonBody.getIconUrl());
            }
            if (b2 || create.type == 1) {
                try {
                    if (this.container != null) {
                        this.context.put("endcard_type", this.endCardType);
                        // Returning here skips the normal close scheduling; CloseConfig passes the
                        // flag and delay on to the mini card instead.
                        this.container.showMiniCard(this.context, settingUnitConfig, this.adResponse, new CloseConfig(this, b, n));
                        return;
                    }
                }
                catch (Exception ex) {
                    // A mini card failure, or a null container, falls through to the normal close
                    // scheduling below.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder("    >> [EndCardPresenter] mini card show failed: ").append(ex.getMessage()).toString());
                }
            }
        }
        if (b) {
            this.showEndCardAfterDelay(n);
        }
        else {
            this.mainHandler.post(new CountdownTask(this, n));
        }
    }

    public final void showEndCardAfterDelay(final int n) {
        // Negative delays are clamped to zero: 5 gives 5000 ms, -2 gives 0 ms.
        this.mainHandler.postDelayed(() -> this.showCloseButton(true), Math.max(0, n) * 1000L);
    }

    /**
     * The flag only controls whether the "close_button_show" event is tracked; the button and
     * closeButtonShown are set either way.
     */
    public final void showCloseButton(final boolean b) {
        if (this.container != null) {
            this.closeButtonShown = true;
            ((BaseFullscreenContainer) this.container).showCloseButton();
            if (b) {
                TrackManager.getInstance().track(new TrackEvent(this.context, "close_button_show").put("endcard_name", this.context.get("endcard_name")));
            }
        }
    }

    /**
     * Each missing prerequisite throws before the container is touched; after that the order is
     * attach the web view, schedule the close button, load content, then report the impression.
     */
    public final void loadWebEndCard(final BaseAdView baseAdView) throws Exception {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardPresenter] start loading WebView EndCard");
        if (this.container == null) {
            throw new Exception("container is null");
        }
        if (this.adResponse == null) {
            throw new Exception("adResponse is null");
        }
        if (baseAdView == null) {
            throw new Exception("baseAdView is null");
        }
        final Companion companion = findCompanion(this.adResponse);
        if (companion != null) {
            // These are copied before attaching so later tracking sees the companion's values.
            this.endCardMraid = companion.getEndCardMraid();
            this.webViewType = companion.getEndCardType();
            this.container.attachWebView(baseAdView, this);
            this.showEndCard(true);
            baseAdView.load();
        }
        else {
            throw new Exception("companion is null");
        }
        try {
            this.notifyEndCardShown();
        }
        catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter]  callbackAdShow Failed: ", ex));
            // An impression failure is logged and rethrown to the caller.
            throw ex;
        }
    }

    public final void loadNativeEndCard() throws Exception {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardPresenter] start loading Native EndCard");
        if (this.container == null) {
            throw new Exception("container is null");
        }
        if (this.adResponse == null) {
            throw new Exception("adResponse is null");
        }
        // Style lookup order: the loaded style for the response's template id, then the default
        // style, then a new empty TemplateStyles; a copy is applied, and a failure here is logged
        // while binding still goes on.
        try {
            final TemplateStyleManager instance = TemplateStyleManager.instance;
            final String templateStyleId = this.adResponse.getTemplateStyleId();
            TemplateStyles copy;
            if (!TextUtils.isEmpty(templateStyleId)) {
                final TemplateStyles templateStyles = (TemplateStyles) instance.loadedStyles.get(templateStyleId);
                if (templateStyles != null) {
                    copy = templateStyles.copy();
                }
                else {
                    copy = null;
                }
            }
            else {
                copy = null;
            }
            if (copy == null) {
                final TemplateStyles templateStyles2 = (TemplateStyles) instance.defaultStyle.get();
                if (templateStyles2 != null) {
                    copy = templateStyles2.copy();
                }
                else {
                    copy = new TemplateStyles();
                }
            }
            this.container.applyTemplateStyle(copy);
        }
        catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] injectTemplateStyle Failed: ", ex));
        }
        // Binding the response comes before the close countdown and the impression report.
        this.container.bindAdResponse(this.adResponse);
        this.showEndCard(false);
        this.notifyEndCardShown();
    }

    /**
     * Returns true only after the close button is shown and the close path has run; otherwise
     * false.
     */
    public final boolean handleBackPress() {
        try {
            if (this.closeButtonShown) {
                this.handleCloseClick();
                return true;
            }
        }
        catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] handleBackPress Failed: ", ex));
        }
        return false;
    }

    public final void destroyEndCard() {
        try {
            // A null token removes every pending task on this handler: the click timer, the
            // delayed close button and the countdown.
            this.mainHandler.removeCallbacksAndMessages(null);
            if (this.container != null) {
                ClickBinder.unbind(this.container.getContentView());
                this.container.destroy();
            }
        }
        catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] destroy Failed: ", ex));
        }
    }

    @Override
    public final void onRenderProcessGone(RenderProcessGoneDetail detail, boolean didCrash) {
        try {
            super.onRenderProcessGone(detail, didCrash);
            ShowFailureTracker.track(findCompanion(adResponse), new ComponentError(ComponentError.CODE_RENDER_PROCESS_GONE, "show failed render process gone error"), context);
            handleCloseClick();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardPresenter] handleShowFailed");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] onRenderProcessGone Failed: ", e));
        }
    }

    @Override
    public final void onShowFailed(final ComponentError componentError, final boolean b) {
        try {
            super.onShowFailed(componentError, b);
            ShowFailureTracker.track(findCompanion(adResponse), componentError, context);
            handleCloseClick();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardPresenter] handleShowFailed");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] callbackAdShowFailed Failed: ", e));
        }
    }

    /**
     * Metrics are sent first; the two executor events need both an executor and a config, while
     * finish only needs the executor.
     */
    public final void handleCloseClick() {
        try {
            this.trackCloseMetrics();
            // Only type 2 containers get the "endcard2_close" event.
            if (this.endCardType == 2 && this.executor != null && this.config != null) {
                final ClickEvent clickEvent = new ClickEvent();
                clickEvent.action = "endcard2_close";
                clickEvent.params.put("config", this.config);
                this.executor.dispatch(clickEvent);
            }
            // "destroy_web_view" is only sent when a web view is attached.
            if (this.container.getWebView() != null && this.executor != null && this.config != null) {
                final ClickEvent clickEvent2 = new ClickEvent();
                clickEvent2.action = "destroy_web_view";
                clickEvent2.params.put("config", this.config);
                this.executor.dispatch(clickEvent2);
            }
            if (this.executor != null) {
                this.executor.finish();
            }
        }
        catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] handleCloseClick Failed: ", ex));
        }
    }

    /**
     * The "isEndcardShown" flag in the shared context lets onEndCardShow fire once per context; it
     * is set only after the event call succeeds, so a failure lets a later call try again.
     */
    public final void notifyEndCardShown() {
        try {
            boolean booleanValue;
            if (this.context != null) {
                final Boolean b = (Boolean) this.context.get("isEndcardShown");
                booleanValue = (b != null && b);
            }
            else {
                booleanValue = false;
            }
            if (this.context != null && !booleanValue) {
                try {
                    this.context.put("endcard_type", this.endCardType);
                    if (this.webViewType > 0) {
                        this.context.put("endcard_webview_type", this.webViewType);
                    }
                    if (this.context.eventTracker != null) {
                        this.context.eventTracker.onEvent("onEndCardShow", null);
                    }
                    this.context.put("isEndcardShown", Boolean.TRUE);
                }
                catch (Exception ex2) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardPresenter] Failed send show endcard: " + ex2);
                }
            }
            // Unlike the block above, the impression call and showTimeMillis run on every call,
            // not just the first.
            try {
                TrackingApiProvider.sendTrackingEvent(this.context, "trackEndCardImpression");
                this.showTimeMillis = SystemClock.elapsedRealtime();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardPresenter] callbackAdShow");
                // Only web end cards add "web_ad_show" with their load-type label.
                if (this.container.getWebView() != null) {
                    final String mraidType = AdResponse.getMraidType(this.endCardMraid);
                    TrackManager.getInstance().track(new TrackEvent(this.context, "web_ad_show").put("web_load_type", mraidType));
                }
            }
            catch (Exception ex3) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] callbackAdShow Failed: ", ex3));
            }
        }
        catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] callbackAdShow Failed: ", ex));
        }
    }

    public final void trackCloseMetrics() {
        try {
            Boolean b = null;
            if (this.context != null) {
                b = (Boolean) this.context.get("reward_available");
            }
            // A missing "reward_available" value is reported as is_rewarded false.
            final TrackEvent a = new TrackEvent(this.context, "close").put("close_type", "button_click").put("is_rewarded", b != null && b).put("endcard_name", this.context.get("endcard_name"));
            // Example: shown at 10000 ms elapsed and closed at 16500 ms gives a duration of 6500
            // ms.
            long n = SystemClock.elapsedRealtime() - this.showTimeMillis;
            // The mini end card measures its duration from its own show time
            if ("mini_endcard".equals(this.context.get("endcard_name"))) {
                final Long n2 = (Long) this.context.get("endcard_mini_show");
                if (n2 != null) {
                    n = SystemClock.elapsedRealtime() - n2;
                }
            }
            // Only web end cards send the extra "endcard_close" event with the duration; the
            // general "close" event is sent after it in every case.
            if (this.container.getWebView() != null) {
                final String mraidType = AdResponse.getMraidType(this.endCardMraid);
                TrackManager.getInstance().track(new TrackEvent(this.context, "endcard_close").put("web_load_type", mraidType).putExtra("endcard_webview_type", Integer.valueOf(this.webViewType)).put("close_type", "button_click").put("duration", Long.valueOf(n)).put("endcard_name", this.context.get("endcard_name")));
            }
            TrackManager.getInstance().track(a);
        }
        catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] trackCloseMetrics failed: ", ex));
        }
    }
}
