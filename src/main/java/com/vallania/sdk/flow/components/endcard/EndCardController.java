package com.vallania.sdk.flow.components.endcard;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.endcard.EndCardWebViewComponent;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateIds;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Presenter of one end card (native layout or companion web view) in its container: shows it,
 * counts down the close button, reports the show, clicks and the close, and ends the component
 * when the user closes it.
 */
public class EndCardController extends EndCardWebViewComponent {
    public final EndCardContainer container;
    public final ComponentContext componentContext;
    public final MainThreadCallback mainThreadCallback;
    public final JSONObject config;
    /** Main-looper handler for the close countdown and companion tasks. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** 1 for the first end card, 2 for the second (container type 2603). */
    public int endCardIndex = 1;
    public int mraidType;
    public int webViewType;
    public long clickTime;
    public long showTime;
    public boolean shown;
    public boolean closeEnabled;
    public Runnable closeCountdownTask;
    /** Companion click tasks by companion index; pendingCompanionIndex is the one awaiting the jump. */
    public final HashMap<Integer, Runnable> companionTasks = new HashMap<>();
    public int pendingCompanionIndex = -1;
    /** The companion web view once bound, else null (native end card). */
    public AdWebViewController endCardView;
    public int orientation;

    public EndCardController(EndCardContainer container, ComponentContext componentContext, AdResponse adResponse,
                             MainThreadCallback mainThreadCallback, JSONObject config) {
        super(getCompanion(adResponse), adResponse, componentContext);
        this.container = container;
        this.componentContext = componentContext;
        this.mainThreadCallback = mainThreadCallback;
        this.config = config;
        this.orientation = adResponse != null ? adResponse.getOrt() : 0;
        if (container instanceof EndCardNativeContainer && ((EndCardNativeContainer) container).adType == EndCardTemplateIds.TEMPLATE_2603) {
            this.endCardIndex = 2;
        }
        if (container != null) {
            try {
                container.setEndCardListener(new EndCardViewListener(this));
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardController] set listener Failed: " + e);
            }
        }
    }

    public static Companion getCompanion(AdResponse response) {
        if (response == null) return null;
        VideoResponse videoResponse = response.getVideoResponse();
        return videoResponse == null ? null : videoResponse.getCompanion();
    }

    /** Shows the end card: renders it into the container and starts the close countdown. */
    public final void show() {
        showEndCard(false, endCardIndex);
    }

    public final void showEndCard() {
        show();
    }

    public final void showEndCard(boolean showLoading, int index) {
        if (container == null || adResponse == null) {
            throw new IllegalStateException("end card container or ad response is null");
        }
        endCardIndex = index;
        loadStartTime = SystemClock.elapsedRealtime();
        if (endCardView == null) {
            container.bindAdResponse(adResponse);
        }
        int delay = adResponse.getEcCloseDelay();
        startCloseCountdown(delay >= 0 ? delay : 5);
        notifyEndCardShown();
    }

    /** Shows the companion web view in the container; this controller listens to its page. */
    public final void bindWebView(AdWebViewController adView) {
        Companion companion = getCompanion(adResponse);
        if (companion != null) {
            mraidType = companion.getEndCardMraid();
            webViewType = companion.getEndCardType();
        }
        endCardView = adView;
        container.attachAdView(adView, this);
        adView.show();
        showEndCard(false, endCardIndex);
    }

    public final void startCloseCountdown(int seconds) {
        updateCloseState(true);
        closeCountdownTask = new CountdownTask(this, seconds);
        handler.post(closeCountdownTask);
    }

    /** true while the countdown runs (close hidden); false shows the close button. */
    public final void updateCloseState(boolean countingDown) {
        if (countingDown) {
            closeEnabled = false;
            if (container != null && container.getCloseButton() != null) {
                container.getCloseButton().setVisibility(android.view.View.GONE);
            }
        } else {
            enableClose();
        }
    }

    public final void enableClose() {
        closeEnabled = true;
        if (container != null) {
            container.showCloseButton();
        }
    }

    /** Reports the end card show once per ad (onEndCardShow callback and endcard_show event). */
    public final void notifyEndCardShown() {
        if (shown) return;
        shown = true;
        showTime = SystemClock.elapsedRealtime();
        try {
            if (componentContext != null) {
                componentContext.put("endcard_type", endCardIndex);
                componentContext.put("isEndcardShown", true);
                if (componentContext.componentHolder != null) {
                    componentContext.componentHolder.dispatchCallback("onEndCardShow", null);
                }
            }
            reportEvent(endCardIndex == 2 ? "endcard2_show" : "endcard_show");
            com.vallania.sdk.flow.api.TrackingApiProvider.invoke(componentContext, "trackEndCardImpression");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardController] notifyEndCardShown Failed: " + e);
        }
    }

    /** A click on the end card: sends the click through the flow and tracks it. */
    public final void trackEndCardShow(String eventName, String clickUrl) {
        clickTime = System.currentTimeMillis();
        new ClickHandler(this, eventName, clickUrl).handleClick(false);
    }

    /** A tap on the end card's CTA (or a hybrid end card's click): clicks through as a touch down does. */
    public final void finishTouch() {
        trackEndCardShow(endCardIndex == 2 ? "endcard2_click" : "endcard_click", null);
    }

    /**
     * A hybrid end card's click on the companion at this index. An unknown index clicks the end
     * card itself; a companion with a click-through URL clicks through at once. Otherwise the click
     * waits for the page's jump (EndCardViewListener.onClose), and clicks the end card with that
     * companion once the end card click timeout passes without one.
     */
    public final void applyVolume(int index) {
        try {
            Companion[] companions = adResponse.getVideoResponse() != null ? adResponse.getVideoResponse().getCompanions() : null;
            if (companions == null || index < 0 || index >= companions.length || companions[index] == null) {
                finishTouch();
                return;
            }
            componentContext.put("endcard_companion_index", index);
            if (!TextUtils.isEmpty(companions[index].getClickThroughUrl())) {
                trackEndCardShow(endCardIndex == 2 ? "endcard2_companion_click" : "endcard1_companion_click", null);
                return;
            }
            pendingCompanionIndex = index;
            Runnable prev = companionTasks.remove(index);
            if (prev != null) {
                handler.removeCallbacks(prev);
            }
            Runnable fallback = () -> onCompanionClickTimeout(index);
            companionTasks.put(index, fallback);
            handler.postDelayed(fallback, SettingsHolder.appSettings.appSettingResponse.endCardClickTimeout);
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "    >> [EndCardController] handleCompanionClick Failed: " + e);
        }
    }

    /** No jump came for the companion click in time: the end card is clicked with that companion. */
    public final void onCompanionClickTimeout(int index) {
        try {
            companionTasks.remove(index);
            if (pendingCompanionIndex == index) {
                pendingCompanionIndex = -1;
            }
            componentContext.put("endcard_companion_index", index);
            finishTouch();
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "    >> [EndCardController] onCompanionClickTimeout Failed: " + e);
        }
    }

    @Override
    public void onAdClick() {
        Companion companion = getCompanion(adResponse);
        trackEndCardShow(endCardIndex == 2 ? "endcard2_click" : "endcard_click",
                companion != null ? companion.getClickThroughUrl() : null);
    }

    /** A web end card that fails while it shows: the failure is tracked and the end card closed. */
    @Override
    public final void onAdShowFailed(ComponentError error, boolean isCrashed) {
        try{
            super.onAdShowFailed(error,isCrashed);
            TrackHelper.trackEndcardShowFailed(getCompanion(adResponse), error, adContext);
            closeAd();
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] handleShowFailed");
        }catch (Exception e){
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] callbackAdShowFailed Failed: " + e);
        }
    }

    public final void reportEvent(String eventName) {
        try {
            TrackManager.getInstance().track(new TrackEventData(componentContext, eventName));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardController] reportEvent Failed: " + e);
        }
    }

    /** The back key closes the end card only once its close button is shown. */
    public final boolean handleBackPressed() {
        if (!closeEnabled) return false;
        closeAd();
        return true;
    }

    /** Closes the end card and ends the component. */
    public final void closeAd() {
        reportEvent(endCardIndex == 2 ? "endcard2_close" : "endcard_close");
        handler.removeCallbacksAndMessages(null);
        if (mainThreadCallback != null) {
            mainThreadCallback.onComplete();
        }
    }

    @Override
    public final void onCloseClicked() {
        closeAd();
    }

    /** The back key: closes the end card once its close button shows (handleBackPressed). */
    public final boolean isBlocking() {
        return handleBackPressed();
    }

    public final void destroy() {
        handler.removeCallbacksAndMessages(null);
        companionTasks.clear();
        closeCountdownTask = null;
        if (endCardView != null) {
            endCardView.destroy();
            endCardView = null;
        }
    }
}
