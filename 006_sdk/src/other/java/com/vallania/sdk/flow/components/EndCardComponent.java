/*
 * Renders the end card into the ad activity's container and wires its close, CTA, image and brand
 * views to tracking and flow events. showEndCard pulls the activity, ad response and broadcast id
 * from the FlowContext, registers this component for activity lifecycle callbacks and inflates a
 * layout by orientation. It then fires the one-time show event and the impression, starts the
 * countdown runnable and fills in title, description, CTA and images. Clicks leave as
 * ComponentEvents through the stored ComponentCallback. releaseSource clears the main-thread
 * handler and is called on display failure, close, back, a finishing stop and destroy.
 */
package com.vallania.sdk.flow.components;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.interstitialads.AdErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.manager.TimeManager;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.api.ViewControlApiProvider;
import com.vallania.sdk.flow.callback.ImageLoadCallback;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.ComponentCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.AdVideoTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 显示EndCard
 *
 */
@SceneComponent("endcard1_display")
public class EndCardComponent extends BaseViewComponent implements ViewControlApiProvider.ViewControlClickListener, AdActivityLifecycleReceiver.Listener {

    public FlowContext flowContext;
    public JSONObject config;
    public AdActivity activity;
    /**
     * Taken from AdResponse.getCountdown() on each showEndCard.
     */
    public int countdown;
    public View closeView;
    /**
     * Created anew in each showEndCard on the main looper and set to null by releaseSource.
     */
    public Handler mainHandler;
    public Runnable countdownRunnable;
    /**
     * Gates handleBackPressed; this is separate from activity.endCardShown, which gates the show
     * event.
     */
    public boolean endCardShown = false;
    public AdActivityLifecycleReceiver lifecycleReceiver;
    /**
     * Stays -1 until showEndCard reads "broadcast_id" from the flow context.
     */
    public long broadcastId = -1L;
    public ComponentCallback componentCallback;

    @Override
    public final void showEndCard(final FlowContext flowContext, final ComponentCallback componentCallback, final JSONObject config) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] start");
            // Both the base-class componentConfig and this class's config get the same object.
            this.componentConfig = config;
            this.config = config;
            this.flowContext = flowContext;
            this.componentCallback = componentCallback;
            mainHandler = new Handler(Looper.getMainLooper());
            // A missing "activity" entry gives null, which is turned into an exception so the
            // outer catch releases resources and finishes with SHOW_FAILED_INTERNAL_ERROR.
            AdActivity adActivity = (AdActivity) flowContext.get("activity");
            if (adActivity == null) {
                throw new Exception("AdActivity not found or already destroyed");
            }
            activity = adActivity;
            AdResponse adResponse = (AdResponse) flowContext.get("show_ad");
            activity.lifecycleListener = this;
            // Unboxing a missing "broadcast_id" throws NullPointerException, which the outer catch
            // reports as a show failure.
            broadcastId = (Long) flowContext.get("broadcast_id");
            // The receiver is registered once per component instance, so a repeated showEndCard
            // reuses it.
            if (lifecycleReceiver == null) {
                lifecycleReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
                lifecycleReceiver.register(lifecycleReceiver, activity.getApplicationContext());
            }
            View endCardView = null;
            ViewGroup container = activity.container;
            // The container is cleared before the null check, so a missing "show_ad" leaves it
            // empty and returns without finishing or reporting an error.
            container.removeAllViews();
            if (adResponse == null) {
                return;
            }
            countdown = adResponse.getCountdown();

            // 2 is landscape, anything else uses the portrait layout
            switch (adResponse.getOrt()) {
                case 2:
                    endCardView = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card1_land_scape, null);
                    break;
                case 1:
                default:
                    endCardView = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card1, null);
                    break;
            }
            container.addView(endCardView);

            try {
                // The flag is set only after the dispatch succeeds, so onEndCardShow fires once
                // per activity, and a failed dispatch can be retried on a later call.
                if (!activity.endCardShown) {
                    flowContext.put("endcard_type", 1);
                    flowContext.eventDispatcher.dispatch("onEndCardShow", null);
                    activity.endCardShown = true;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] Failed send show endcard: " + e);
            }

            // Unlike the show event, the impression is tracked on every call.
            TrackingApiProvider.trackImpression("trackEndCardImpression", flowContext);
            registerControlView(endCardView);
            try {
                // The first run happens synchronously on the calling thread. A failure here is
                // only logged, so the card's content is still filled in.
                countdownRunnable = new EndCardComponent$1(this);
                countdownRunnable.run();
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent]  assembleCountDownRunnable Failed: " + e);
            }
            assembleEndCardInfo(adResponse, endCardView);
        } catch (Exception e) {
            // Resources are released before finish so the countdown stops before the flow moves
            // on.
            releaseSource();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to display endcard", e);
            finish(componentCallback, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "Failed to display endcard " + e.getMessage()), flowContext);
        }

    }

    /**
     * Without a "view_control" entry, only the close button is wired. A missing ad_close view
     * makes setOnClickListener throw, which is logged and leaves close unwired.
     */
    public final void registerControlView(View rootView) {
        try {
            if (flowContext != null && flowContext.get("view_control") != null) {
                ViewControlApiProvider viewControlApiProvider = (ViewControlApiProvider) flowContext.get("view_control");
                viewControlApiProvider.call("init", AdFlowConfig.getInstance().getViewControlConfig(), null, null, false, null);
                viewControlApiProvider.addClickListener(this);
                viewControlApiProvider.bindView("brandView", "brandView", rootView.findViewById(R.id.ed_ad_icon));
            }
            closeView = rootView.findViewById(R.id.ad_close);
            closeView.setOnClickListener(this::onCloseClick);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [EndCardComponent] registerControlView Failed: ", e));
        }
    }

    /**
     * Only the "brandView" tag is handled; views without a tag and other tags are ignored.
     */
    @Override
    public final void onViewClick(View clickView, float x, float y) {
        if (clickView == null || clickView.getTag() == null) {
            return;
        }
        try {
            String tagString = String.valueOf(clickView.getTag());
            switch (tagString) {
                case "brandView":
                    AdVideoTracker.trackBrandClick(flowContext);
                    // Goes through the callback-less branch of trackClick.
                    trackClick("dravivan_choice_click");
                    break;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [EndCardComponent] onViewClick Failed: ", e));
        }
    }

    @Override
    public final boolean handleBackPressed() {
        try {
            if (endCardShown) {
                releaseSource();
                TrackManager.getInstance().track(new TrackEventData("close", flowContext).putData("close_type", "user_click"));
                componentCallback.finish();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [EndCardComponent] handleBackPressed Failed: ", e));
        }
        return false;
    }

    @Override
    public final void onActivityCreated() {

    }

    @Override
    public final void onActivityStarted() {

    }

    @Override
    public final void onActivityResumed() {

    }

    @Override
    public final void onActivityPaused() {

    }

    @Override
    public final void onActivityStopped() {
        if (activity != null && activity.isFinishing()) {
            releaseSource();
        }
    }

    @Override
    public final void onActivityDestroyed() {
        releaseSource();
        if (lifecycleReceiver != null) {
            lifecycleReceiver.unregister(lifecycleReceiver);
            // Cleared so a second destroy callback does not unregister again.
            lifecycleReceiver = null;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

    }

    public final void assembleEndCardInfo(AdResponse adResponse, View endCardView) {
        if (endCardView == null) {
            return;
        }
        try {
            JSONObject jsonBody = adResponse.getJsonBody();
            ImageView bottomIcon = endCardView.findViewById(R.id.ed_bottom_icon_image);

            // This default survives only when jsonBody is null. With a body, optString returns ""
            // for a missing key, so the button keeps its layout text.
            String ctaText = "View More";
            if (jsonBody != null) {
                String title = jsonBody.optString("title");
                TextView titleV = endCardView.findViewById(R.id.title);
                // An empty title or description leaves the layout's text in place.
                if (!TextUtils.isEmpty(title)) {
                    titleV.setText(title);
                }
                String des = jsonBody.optString("description");
                TextView desV = endCardView.findViewById(R.id.description);
                if (!TextUtils.isEmpty(des)) {
                    desV.setText(des);
                }

                // cta
                ctaText = jsonBody.optString("cta_text");

                // icon
                String iconUrl = jsonBody.optString("icon_url");
                fillIcon(iconUrl, bottomIcon);

                // img
                ImageView containerImg = endCardView.findViewById(R.id.endcard_container_img);
                // The image click listener is attached only when a JSON body exists.
                containerImg.setOnClickListener(new EndCardComponent$2(this));
                String imageUrl = jsonBody.optString("image_url");
                fillImage(imageUrl, containerImg);
            } else {
                // With no JSON body, only the icon gets a default; the container image is left
                // untouched.
                bottomIcon.setImageResource(R.mipmap.vallania_end_card_app_icon_b);
            }

            // ctaView
            View ctaViewLayout = endCardView.findViewById(R.id.ctaView);
            if (ctaViewLayout != null) {
                // Order of a CTA click: adClick dispatch and click_start tracking first, then the
                // "endcard_click" event carrying EndCardClickCallback, then brand click tracking.
                ctaViewLayout.setOnClickListener(v -> {
                    reportAdClick();
                    trackClick("endcard_click");
                    AdVideoTracker.trackBrandClick(flowContext);
                });
            }


            Button ctaButton = endCardView.findViewById(R.id.cta_button);
            if (ctaButton != null && !TextUtils.isEmpty(ctaText)) {
                ctaButton.setText(ctaText);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [EndCardComponent] assembleEndCardInfo Failed: ", e));
        }
    }

    /**
     * An empty or null URL shows the endcard_img placeholder at once. Otherwise the file is
     * downloaded through the API executor, and ImageLoadCallback is given the same placeholder
     * resource.
     */
    public final void fillImage(String fileUrl, ImageView imageView) {
        try {
            if (TextUtils.isEmpty(fileUrl)) {
                imageView.setImageResource(R.mipmap.endcard_img);
                return;
            }
            Map<String, Object> providerParams = new HashMap<>();
            providerParams.put("file_url", fileUrl);
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.params = providerParams;
            ApiRegistry.apiExecutor.execute(config, flowContext, new ImageLoadCallback(activity, imageView, R.mipmap.endcard_img));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [EndCardComponent] fillImage Failed: ", e));
        }
    }

    /**
     * Same flow as fillImage with the app-icon placeholder, except that the empty-URL path also
     * forces the view visible. The download path leaves visibility as it is.
     */
    public final void fillIcon(String fileUrl, ImageView imageView) {
        try {
            if (TextUtils.isEmpty(fileUrl)) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.mipmap.vallania_end_card_app_icon_b);
                return;
            }
            Map<String, Object> providerParams = new HashMap<>();
            providerParams.put("file_url", fileUrl);
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.params = providerParams;
            ApiRegistry.apiExecutor.execute(config, flowContext, new ImageLoadCallback(activity, imageView, R.mipmap.vallania_end_card_app_icon_b));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [EndCardComponent] fillIcon Failed: ", e));
        }

    }

    /**
     * dravivan_choice_click is sent without a result callback. Every other event gets
     * EndCardClickCallback to track the final click URL. A null componentCallback drops the event.
     */
    public final void trackClick(final String eventName) {
        try {
            // A null eventName throws here and is caught and logged. Both branches attach the
            // component config to the event.
            if (eventName.equals("dravivan_choice_click")) {
                ComponentCallback localCallback = componentCallback;
                if (localCallback != null) {
                    ComponentEvent event = new ComponentEvent();
                    event.name = eventName;
                    event.params.put("config", config);
                    localCallback.onEvent(event);
                }
            } else {
                ComponentCallback localCallback = componentCallback;
                if (localCallback != null) {
                    ComponentEvent event = new ComponentEvent();
                    event.name = eventName;
                    event.params.put("config", config);
                    event.callback = new EndCardClickCallback(this);
                    localCallback.onEvent(event);
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [EndCardComponent] trackingClick Failed: ", e));
        }
    }

    public final void reportAdClick() {
        try {
            // A failed dispatch is only logged, and click_start is still tracked with the current
            // TimeManager time.
            flowContext.eventDispatcher.dispatch("adClick", null);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [EndCardComponent] Failed send ad click: ", e));
        }
        TrackManager.getInstance().track(new TrackEventData("click_start", flowContext).putData("click_start_time", TimeManager.INSTANCE.now()));
    }


    /**
     * After the first call, mainHandler and countdownRunnable are null, so further calls do
     * nothing but log.
     */
    public final void releaseSource() {
        try {
            if (mainHandler != null) {
                if (countdownRunnable != null) {
                    mainHandler.removeCallbacks(countdownRunnable);
                    countdownRunnable = null;
                }
                // Because the handler is created per showEndCard, this drops every message this
                // component posted on it, not only the countdown.
                mainHandler.removeCallbacksAndMessages(null);
            }
            mainHandler = null;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] releaseSource end!");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [EndCardComponent] releaseSource failed:", e));
        }
    }

    public final void onCloseClick(View view) {
        // The close is tracked before the callback check, so a null componentCallback still tracks
        // and releases but sends no event and does not finish.
        TrackManager.getInstance().track(new TrackEventData("close", flowContext).putData("close_type", "user_click"));
        if (componentCallback != null) {
            ComponentEvent event = new ComponentEvent();
            event.name = "endcard_close";
            event.params.put("config", config);
            componentCallback.onEvent(event);
            componentCallback.finish();
        }
        releaseSource();
    }

}
