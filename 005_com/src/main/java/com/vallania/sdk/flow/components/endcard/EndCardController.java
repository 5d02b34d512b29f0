package com.vallania.sdk.flow.components.endcard;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vallania.sdk.base.common.endcard.EndCardWebViewComponent;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.track.TrackEventData;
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
        if (container instanceof EndCardNativeContainer && ((EndCardNativeContainer) container).adType == 2603) {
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

    /** The end of a touch on the end card; the click itself went out on touch down. */
    public final void finishTouch() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardController] touch finished");
    }

    /** Web end cards play their own media; native ones have none, so nothing is applied. */
    public final void applyVolume(int volume) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardController] volume " + volume);
    }

    @Override
    public void onAdClick() {
        Companion companion = getCompanion(adResponse);
        trackEndCardShow(endCardIndex == 2 ? "endcard2_click" : "endcard_click",
                companion != null ? companion.getClickThroughUrl() : null);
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

    /** Blocks the flow until the end card is closed. */
    public final boolean isBlocking() {
        return true;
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
