/*
 * Shows the second end-card layout inside an ad activity once the flow reaches this scene, and
 * reports clicks and closes back to the flow. start reads the activity, ad response and broadcast
 * id from the shared ComponentContext. It inflates a portrait or landscape layout, fills the
 * disclaimer, title, description, CTA and icon, and starts a one-second countdown that unlocks
 * closing. Taps on the icon, CTA, container or close button become intermediate states and
 * tracking events on the CallbackWrapper. The close button and back press end the scene with
 * onFinish, and releaseResources stops the countdown on close, stop-while-finishing and destroy.
 */
package com.vallania.sdk.flow.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdvertiserInfo;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.callback.IconShowCallback;
import com.vallania.sdk.flow.components.helper.QuickClickHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.AdEventListener;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SceneComponent("endcard2_display")
public class EndCardComponent2 extends BaseViewComponent implements View.OnClickListener, AdActivityLifecycleReceiver.Listener {
    /**
     * Holds the same scene JSON as sceneConfig; it is attached to every intermediate state sent by
     * trackClick.
     */
    public JSONObject config;
    public AdActivity activity;
    public ComponentContext flowContext;
    public CallbackWrapper flowCallback;
    /**
     * Stays false until the countdown drops below zero; handleBackPressed ignores back presses
     * until then.
     */
    public boolean endCardReady = false;
    public Handler handler;
    public Runnable countdownTask;
    /**
     * Seconds left before closing is allowed, seeded from the ad response and decremented by
     * countdownTask.
     */
    public int countdown;
    public View closeButton;
    /**
     * Set from the flow context's "broadcast_id" and passed to the lifecycle receiver, so it only
     * receives events tagged with this show.
     */
    public long broadcastId = -1L;
    public DisclaimerPopup disclaimerPopup;
    public AdActivityLifecycleReceiver lifecycleReceiver;

    @Override
    public final void start(ComponentContext flowContext, CallbackWrapper callback, JSONObject sceneJson) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent2] start");
            this.sceneConfig = sceneJson;
            this.config = sceneJson;
            this.flowContext = flowContext;
            this.flowCallback = callback;
            this.handler = new Handler(Looper.getMainLooper());
            // The activity must already be in the context; a missing one is turned into a failure
            // result by the outer catch.
            this.activity = (AdActivity) flowContext.get("activity");
            if (activity == null) {
                throw new Exception("AdActivity not found or already destroyed");
            }
            AdResponse adResponse = (AdResponse) flowContext.get("show_ad");
            // Registers this component on the activity so the activity can route back presses and
            // lifecycle calls to it.
            activity.viewComponent = this;

            // Unboxing the Long throws if the context has no broadcast id, which sends start into
            // the failure path.
            this.broadcastId = (Long) flowContext.get("broadcast_id");
            // The null check keeps repeated start calls from registering a second receiver.
            if (lifecycleReceiver == null) {
                lifecycleReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
                lifecycleReceiver.register(lifecycleReceiver, activity.getApplicationContext());
            }

            ViewGroup contentLayout = activity.contentLayout;
            // The container is cleared first so a previous scene's views do not stay under the end
            // card.
            contentLayout.removeAllViews();
            // With no ad response the cleared layout stays empty and start returns without
            // tracking or a result.
            if (adResponse == null) return;
            final int orientation = adResponse.getOrt();
            countdown = adResponse.getCountdown();
            View adView = null;
            // Any orientation value other than landscape, including undefined, falls through to
            // the portrait layout.
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    adView = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card2_land_scape, null);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                default:
                    adView = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card2, null);
                    break;
            }
            contentLayout.addView(adView);
            initDisclaimer(adResponse, adView);
            try {
                // activity.ready makes onEndCardShow fire at most once per activity, even if start
                // runs again.
                if (!activity.ready) {
                    flowContext.put("endcard_type", 2);
                    flowContext.listener.notifyEvent("onEndCardShow", null);
                    activity.ready = true;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] Failed send show endcard: " + e);
            }
            // The impression is tracked on every start, unlike onEndCardShow.
            TrackingApiProvider.invokeTracking(flowContext, "trackEndCardImpression");


            // Failures here are only logged, so a layout without these ids still shows the end
            // card.
            try {
                View ad_icon = adView.findViewById(R.id.ed_ad_icon);
                if (ad_icon != null) ad_icon.setOnClickListener(this);
                closeButton = adView.findViewById(R.id.ad_close);
                if (closeButton != null) closeButton.setOnClickListener(this);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardComponent2] registerControlView Failed: ", e));
            }
            // Ticks once per second; once the countdown runs out, the close button is shown and back press is allowed.
            countdownTask = new Runnable() {
                @Override
                public void run() {
                    // The first tick runs synchronously, so a countdown of 3 becomes 2 at once,
                    // then 1 and 0 after one and two seconds, and -1 after three, when closing
                    // unlocks. A countdown of 0 unlocks on the first tick.
                    countdown--;
                    if (countdown < 0) {
                        endCardReady = true;
                        if (closeButton != null) closeButton.setVisibility(View.VISIBLE);
                        if (handler != null) handler.removeCallbacks(this);
                    }
                    // A null handler means releaseResources has run, so no further tick is posted.
                    if (handler != null) handler.postDelayed(this, 1000);
                }
            };
            // Runs the first tick directly on the calling thread instead of posting it.
            countdownTask.run();
            assembleEndCardInfo(adResponse, adView);
        } catch (Exception e) {
            // Any exception in setup releases the countdown and reports a failed show to the
            // callback with the exception message.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to display endcard", e);
            releaseResources();
            handleResult(callback, false, ComponentError.createCustomInternalMsg(
                    ComponentError.SHOW_FAILED_INTERNAL_ERROR,
                    "Failed to display endcard2 " + e.getMessage()), flowContext);
        }
    }


    @Override
    public final void onClick(View v) {
        if (v == null) return;
        // Each branch matches one view id; views with other ids are ignored.
        if (v.getId() == R.id.ed_ad_icon) {
            trackClick("dravivan_choice_click");
            return;
        }
        if (v.getId() == R.id.ad_close) {
            // Close tracking and the intermediate state are sent before resources are released and
            // the flow is finished.
            trackClose("button_click");
            trackClick("endcard2_close");
            releaseResources();
            if (flowCallback != null) flowCallback.onFinish();
            return;
        }
        if (v.getId() == R.id.ctaView) {
            // The CTA also reports the click to OmsdkUtils, which the container branch does not.
            trackAdClick();
            OmsdkUtils.sendAdClick(flowContext);
            trackClick("endcard2_click");
            return;
        }
        if (v.getId() == R.id.fra_container) {
            trackAdClick();
            trackClick("endcard2_click");
            return;
        }
    }


    @Override
    public final boolean handleBackPressed() {
        try {
            // Before the countdown unlocks, back presses do nothing here. The method always
            // returns false, closed or not.
            if (endCardReady) {
                releaseResources();
                trackClose("back_press");
                // flowCallback is used without a null check; a failure here is caught and logged.
                flowCallback.onFinish();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardComponent2] handleBackPressed Failed: ", e));
        }
        return false;
    }

    @Override
    public final void onCreated() {
    }

    @Override
    public final void onStarted() {
    }

    @Override
    public final void onResumed() {
    }

    @Override
    public final void onPaused() {
    }

    @Override
    public final void onStopped() {
        // Resources are released on stop only when the activity is finishing; a plain background
        // stop keeps the countdown registered.
        if (activity != null && activity.isFinishing()) releaseResources();
        try {
            // The disclaimer popup is dismissed on every stop so it does not outlive the visible
            // screen.
            if (disclaimerPopup != null) disclaimerPopup.dismiss();
        } catch (Exception ignore) {

        }
    }

    @Override
    public final void onDestroyed() {
        // Runs releaseResources again even if close already did; a second call finds the handler
        // null and only logs.
        releaseResources();
        if (lifecycleReceiver != null) {
            // The receiver is cleared after unregistering so another destroy call does not
            // unregister it twice.
            lifecycleReceiver.unregister(lifecycleReceiver);
            lifecycleReceiver = null;
        }
    }


    @Override
    public final void onConfigurationChanged(Configuration configuration) {
    }


    public final void initDisclaimer(AdResponse response, View view) {
        try {
            // The disclaimer shows only when the device setting equals 1, the ad is interstitial
            // video or rewarded, and the response carries disclaimer data.
            boolean open = AppSettingHolder.DeviceFilter.instance.adDisclaimer == 1;
            if (!open) return;
            if (!response.isInterstitialVideoType() && !response.isRewardAdType()) return;
            if (response.getDisclaimer() != null) {
                View disclaimerMenu = view.findViewById(R.id.disclaimerMenu);
                DisclaimerView disclaimerLayout = view.findViewById(R.id.disclaimerLayout);
                if (disclaimerLayout != null) {
                    int textColor;
                    // Landscape uses white text and every other orientation uses gray, presumably
                    // to match each layout's background.
                    if (response.getOrt() == Configuration.ORIENTATION_LANDSCAPE) {
                        textColor = Color.WHITE;
                    } else {
                        textColor = Color.parseColor("#8C8C8C");
                    }
                    disclaimerLayout.showDisclaimer(view, response.getDisclaimer().content, response.getDisclaimer().title, textColor);
                }

                if (disclaimerMenu != null) {
                    disclaimerMenu.setVisibility(View.VISIBLE);
                    // The menu toggles the popup through showDisclaimerPopup, with the tapped view
                    // as anchor.
                    disclaimerMenu.setOnClickListener(v -> showDisclaimerPopup(response, v));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> initDisclaimer endCardComponent2 Failed: ", e));
        }
    }


    public final void assembleEndCardInfo(AdResponse response, View adView) {
        if (adView == null) return;
        try {
            JSONObject infoObject = response.getJsonBody();
            // "View More" is used only when the response has no JSON body. With a body, optString
            // returns an empty string for a missing "cta_text", and the button keeps its layout
            // text.
            String ctaText = "View More";
            ImageView bottomIcon = adView.findViewById(R.id.ed_bottom_icon_image);
            if (infoObject != null) {
                String title = infoObject.optString("title");
                TextView titleView = adView.findViewById(R.id.title);
                // Empty values leave the layout's default text in place instead of blanking the
                // view.
                if (!TextUtils.isEmpty(title)) titleView.setText(title);
                String desc = infoObject.optString("description");
                TextView descriptionView = adView.findViewById(R.id.description);
                if (!TextUtils.isEmpty(desc)) descriptionView.setText(desc);
                ctaText = infoObject.optString("cta_text");
                // The icon download starts before the click listeners are bound; the download
                // result reaches the view through IconShowCallback.
                fillIcon(infoObject.optString("icon_url"), bottomIcon);
            }

            Button ctaButton = adView.findViewById(R.id.cta_button);
            if (ctaButton != null && !TextUtils.isEmpty(ctaText)) ctaButton.setText(ctaText);
            View ctaView = adView.findViewById(R.id.ctaView);
            if (ctaView != null) {
                // The CTA and container go through QuickClickHelper, while the icon and close
                // button use plain click listeners set in start.
                QuickClickHelper.bindClickListener(ctaView, this);
            }

            View container = adView.findViewById(R.id.fra_container);
            if (container != null) {
                QuickClickHelper.bindClickListener(container, this);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardComponent2] assembleEndCardInfo Failed: ", e));
        }
    }


    public final void trackAdClick() {
        try {
            // The listener notification and the click_start event are separate, so a failed
            // notification still records the start time.
            flowContext.listener.notifyEvent("adClick", null);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardComponent2] Failed send ad click: ", e));
        }
        TrackManager.getInstance().trackEvent(
                new TrackEventData(flowContext, "click_start")
                        .putExtra("click_start_time", System.currentTimeMillis())
        );
    }


    public final void trackClose(String closeType) {
        // is_rewarded is true only when the context holds Boolean true under "reward_available"; a
        // missing value or missing context counts as false.
        Boolean rewardAvailable = flowContext != null ? (Boolean) flowContext.get("reward_available") : null;
        TrackManager.getInstance().trackEvent(new TrackEventData(flowContext, "close")
                .putExtra("close_type", closeType)
                .putExtra("is_rewarded", rewardAvailable != null && rewardAvailable));
    }


    public final void trackClick(String type) {
        try {
            // This type sends an intermediate state without a progress listener, so no final click
            // event is tracked for it.
            if (type.equals("dravivan_choice_click")) {
                if (flowCallback != null) {
                    ComponentIntermediateState intermediateState = new ComponentIntermediateState();
                    intermediateState.type = type;
                    intermediateState.extras.put("config", config);
                    flowCallback.onIntermediateState(intermediateState);
                }
                return;
            }
            if (flowCallback != null) {
                ComponentIntermediateState intermediateState = new ComponentIntermediateState();
                intermediateState.type = type;
                intermediateState.extras.put("config", config);
                // Other types attach a listener, so the flow can report the resolved click back
                // for the final "click" tracking event.
                intermediateState.progress = new AdEventListener() {
                    @Override
                    public void onEvent(String eventType, Object eventData) {
                        trackingClickFinal(eventData);
                    }
                };
                flowCallback.onIntermediateState(intermediateState);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardComponent2] trackingClick Failed: ", e));
        }
    }

    private void trackingClickFinal(Object eventData) {
        try {
            // Only a ClickResult produces a click event; null or any other payload is ignored.
            if (eventData == null) return;
            if (eventData instanceof ClickResult) {
                ClickResult result = (ClickResult) eventData;
                TrackManager.getInstance().trackEvent(
                        new TrackEventData(flowContext, "click")
                                .putExtra("click_url", result.clickFinalUrl)
                );
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardComponent2] trackingClickFinal Failed: ", e));
        }
    }

    public final void fillIcon(String iconUrl, ImageView imageView) {
        try {
            // An empty or missing URL leaves the image view with whatever the layout set.
            if (TextUtils.isEmpty(iconUrl)) return;
            Map<String, Object> urlMap = new HashMap<>();
            urlMap.put("file_url", iconUrl);
            // The download is routed through the API registry, with the file URL passed as the
            // "file_url" extra.
            ApiCallConfig callConfig = new ApiCallConfig("@{Storage.downloadFile()}", true);
            callConfig.extras = urlMap;
            ApiRegistry.instance.execute(callConfig, flowContext,
                    new IconShowCallback(activity, imageView, null, R.mipmap.vallania_end_card_app_icon));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardComponent2] fillIcon Failed: ", e));
        }
    }


    public final void releaseResources() {
        if (handler != null) {
            if (countdownTask != null) {
                // The task is removed and then cleared, so the tick's handler check stops any
                // later re-posting.
                handler.removeCallbacks(countdownTask);
                countdownTask = null;
            }
            // Clears every other callback and message on this handler, not just the countdown.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent2] " + "releaseSource end!");
    }

    public final void showDisclaimerPopup(AdResponse response, View v) {
        Context context = v.getContext();
        AdvertiserInfo disclaimer = response.getDisclaimer();
        try {
            // A second tap while the popup is open closes it instead of opening another.
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss();
                return;
            }

            // A new popup is built on each open, using the response's current disclaimer data.
            disclaimerPopup = new DisclaimerPopup(context, disclaimer);
            disclaimerPopup.showAtAnchor(v);
        } catch (Exception ignored) {

        }
    }
}
