/*
 * Shows an ad's native end card inside an AdActivity and reports its lifecycle, clicks and
 * closing. show() pulls the activity, the ad response and a broadcast id from the
 * ComponentContext, inflates a portrait or landscape layout into the activity's content layout,
 * fills it from the ad's JSON body and starts a one-second countdown that reveals the close
 * button. onClick and handleBackPressed turn user actions into tracking events and CallbackWrapper
 * events, and the close paths end with callback.onComplete(). The handler and countdown runnable
 * are shared state, stopped by releaseSource() from closing, back press, stop while finishing,
 * destroy and a failed show. show() must run before anything else, since every other method reads
 * the fields it sets.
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

@SceneComponent("endcard1_native")
public class EndCardNativeComponent extends BaseViewComponent implements View.OnClickListener, AdActivityLifecycleReceiver.Listener {
    /**
     * Set by show() from the "activity" context entry; onStopped checks it to decide whether the
     * activity is going away for good.
     */
    public AdActivity activity;
    public ComponentContext context;
    /**
     * Receives intermediate states (clicks, close) and the final onComplete; every use is
     * null-checked because show() may have failed before setting it.
     */
    public CallbackWrapper callback;
    public JSONObject config;
    public View closeView;
    public Handler handler;
    public Runnable countdownRunnable;
    /**
     * Seconds left before the close button appears, loaded from the ad and decremented once per
     * tick by countdownRunnable.
     */
    public int countdown;
    /**
     * Becomes true once the countdown drops below zero; until then handleBackPressed does nothing.
     */
    public boolean endCardShown = false;
    /**
     * Keys the lifecycle receiver to this ad's activity; -1 until show() reads the context value.
     */
    public long broadcastId = -1;
    public AdActivityLifecycleReceiver lifecycleReceiver;
    public DisclaimerPopup disclaimerPopup;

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

    /**
     * Releases the countdown only when the activity is finishing, so a plain background stop keeps
     * the timer running, and always tries to dismiss the disclaimer popup so it does not outlive
     * the window.
     */
    @Override
    public final void onStopped() {
        if (activity != null && activity.isFinishing()) {
            releaseSource();
        }

        try {
            if (disclaimerPopup != null) {
                disclaimerPopup.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the countdown, then unregisters and drops the lifecycle receiver so a later show()
     * registers a fresh one.
     */
    @Override
    public final void onDestroyed() {
        releaseSource();
        if (lifecycleReceiver != null) {
            lifecycleReceiver.unregister(lifecycleReceiver);
            lifecycleReceiver = null;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
    }


    /**
     * Any exception escaping the steps below lands in the outer catch, which stops the timer and
     * reports SHOW_FAILED_INTERNAL_ERROR through handleResult; inner try blocks keep optional
     * parts from reaching it.
     */
    @Override
    public final void show(ComponentContext context, CallbackWrapper callback, JSONObject config) {

        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeComponent] start");
            this.sceneJson = config;
            this.config = config;
            this.context = context;
            this.callback = callback;
            this.handler = new Handler(Looper.getMainLooper());
            // A missing or destroyed activity is turned into an exception so the failure path
            // reports it instead of drawing nothing.
            AdActivity activity = (AdActivity) context.get("activity");
            if (activity == null) throw new Exception("AdActivity not found or already destroyed");
            this.activity = activity;
            AdResponse ad = (AdResponse) context.get("show_ad");

            // Registers this component on the activity before any view work.
            activity.viewComponent = this;
            // The cast unboxes a Long, so a missing "broadcast_id" entry throws here and goes to
            // the failure path.
            broadcastId = (Long) context.get("broadcast_id");

            // Only the first show() registers a receiver; repeated calls reuse it.
            if (lifecycleReceiver == null) {
                // 注册生命周期广播
                AdActivityLifecycleReceiver receiver = new AdActivityLifecycleReceiver(broadcastId, this);
                lifecycleReceiver = receiver;
                receiver.register(receiver, activity.getApplicationContext());
            }

            ViewGroup contentLayout = activity.contentLayout;
            // Cleared before the null-ad check, so with no ad the content layout is left empty and
            // show returns.
            contentLayout.removeAllViews();
            if (ad == null) return;
            countdown = ad.getCountdown();
            View view;
            // Orientation 2 selects the landscape layout; 1 and any other value fall back to the
            // portrait layout.
            switch (ad.getOrt()) {
                case 2:
                    view = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card1_land_scape, null);
                    break;
                case 1:
                default:
                    view = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card1, null);
                    break;
            }
            contentLayout.addView(view);

            // 初始化 Disclaimer
            initDisclaimer(ad, view);

            // Endcard 展示回调
            try {
                // The activity's ready flag makes onEndCardShow fire once per activity;
                // endcard_type 1 is stored first so listeners can read it.
                if (!activity.ready) {
                    context.put("endcard_type", 1);
                    context.listener.dispatchEvent("onEndCardShow", null);
                    activity.ready = true;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeComponent] Failed send show endcard: " + e);
            }

            // Sent on every show, unlike the ready-guarded onEndCardShow above.
            TrackingApiProvider.invokeTracking(context, "trackEndCardImpression");

            try {
                View dravivanChoiceIcon = view.findViewById(R.id.ed_ad_icon);
                if (dravivanChoiceIcon != null) dravivanChoiceIcon.setOnClickListener(this);

                // Kept in a field because the countdown runnable reveals it later.
                closeView = view.findViewById(R.id.ad_close);
                if (closeView != null) closeView.setOnClickListener(this);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardNativeComponent] registerControlView Failed: ", e));
            }

            // 启动倒计时逻辑
            try {
                // Each tick decrements first, then checks for below zero, and reposts itself one
                // second later while the handler is set. With countdown 3 the immediate first run
                // makes it 2, then 1 at one second, 0 at two, and -1 at three seconds shows the
                // close button; a countdown of 0 shows it at once. The removeCallbacks call is
                // followed by a new postDelayed, so ticks continue until releaseSource nulls the
                // handler.
                countdownRunnable = new Runnable() {
                    @Override
                    public void run() {
                        countdown--;
                        if (countdown < 0) {
                            // 倒计时结束：展示关闭按钮
                            endCardShown = true;
                            if (closeView != null) {
                                closeView.setVisibility(View.VISIBLE);
                            }
                            if (handler != null) {
                                handler.removeCallbacks(this);
                            }
                        }
                        if (handler != null) {
                            handler.postDelayed(this, 1000);
                        }
                    }
                };
                // Called directly rather than posted so the first decrement happens synchronously
                // inside show().
                countdownRunnable.run();
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeComponent]  assembleCountDownRunnable Failed: " + e);
            }

            assembleInfo(ad, view);
        } catch (Exception e) {
            releaseSource();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to display endcard", e);
            handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "Failed to display endcard " + e.getMessage()), context);
        }
    }

    /**
     * Dispatches by view id; the choice icon and close button are wired in show(), the CTA and
     * image in assembleInfo.
     */
    @Override
    public final void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.ed_ad_icon) {
            //点击 dravivan_choice 图标
            trackClick("dravivan_choice_click");
        } else if (v.getId() == R.id.ad_close) {
            //点击 关闭 按钮
            trackClose("button_click");
            // The endcard_close event carries the scene config and is sent before onComplete so
            // listeners see it first; the timer is released even when no callback is set.
            if (callback != null) {
                ComponentIntermediateState state = new ComponentIntermediateState();
                state.type = "endcard_close";
                state.extras.put("config", config);
                callback.onEvent(state);
                callback.onComplete();
            }
            releaseSource();
        } else if (v.getId() == R.id.ctaView) {
            // CTA clicks also notify OMSDK; image clicks send the same tracking without it.
            trackAdClick();
            //点击 endcard icon或名称 按钮
            trackClick("endcard_click");
            OmsdkUtils.sendAdClick(context);
        } else if (v.getId() == R.id.endcard_container_img) {
            trackAdClick();
            //点击 endcard 图片区域
            trackClick("endcard_click");
        }

    }

    /**
     * Returns false in every case; it only acts once the close button is visible, releasing the
     * timer, tracking a back_press close and completing the callback.
     */
    @Override
    public final boolean handleBackPressed() {
        //endcard back press
        try {
            if (endCardShown) {
                releaseSource();
                trackClose("back_press");
                if (callback != null) {
                    callback.onComplete();
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardNativeComponent] handleBackPressed Failed: ", e));
        }

        return false;
    }

    /**
     * Title and description replace layout text only when non-empty. Without a JSON body the
     * bottom icon is hidden, the image gets no click listener, and cta stays empty so the button
     * keeps its layout text.
     */
    public final void assembleInfo(AdResponse ad, View root) {
        if (root == null) {
            return;
        }
        try {
            JSONObject jsonBody = ad.getJsonBody();
            String cta = "";
            //endcard 底部 icon 样式
            ImageView app_icon_b = root.findViewById(R.id.ed_bottom_icon_image);
            if (jsonBody != null) {
                String title = jsonBody.optString("title");
                String description = jsonBody.optString("description");
                cta = jsonBody.optString("cta_text");
                String icon_url = jsonBody.optString("icon_url");

                TextView title_tv = root.findViewById(R.id.title);
                if (!TextUtils.isEmpty(title)) {
                    title_tv.setText(title);
                }
                TextView description_tv = root.findViewById(R.id.description);
                if (!TextUtils.isEmpty(description)) {
                    description_tv.setText(description);
                }

                fillIcon(icon_url, app_icon_b);

                ImageView endcard_container_img = root.findViewById(R.id.endcard_container_img);
                // Bound before the download starts so the image area is clickable even while the
                // placeholder shows.
                QuickClickHelper.bindClickListener(endcard_container_img, this);

                fillImage(jsonBody.optString("image_url"), endcard_container_img);
            } else {
                app_icon_b.setVisibility(View.GONE);
            }

            View ctaView = root.findViewById(R.id.ctaView);
            if (ctaView != null) {
                QuickClickHelper.bindClickListener(ctaView, this);
            }
            Button cta_button = root.findViewById(R.id.cta_button);
            if (cta_button != null && !TextUtils.isEmpty(cta)) {
                cta_button.setText(cta);
            }


        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardNativeComponent] assembleEndCardInfo Failed: ", e));
        }

    }

    /**
     * An empty URL shows the bundled placeholder directly; otherwise the file is fetched through
     * the Storage.downloadFile API and IconShowCallback receives the same placeholder as a
     * fallback.
     */
    public final void fillImage(String imgUrl, ImageView endcard_container_img) {

        try {
            if (TextUtils.isEmpty(imgUrl)) {
                endcard_container_img.setImageResource(R.mipmap.endcard_img);
            } else {
                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("file_url", imgUrl);

                // Relies on the context field set by show() as the request context.
                ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
                config.extras = extraParams;
                ApiRegistry.INSTANCE.request(config,context,new IconShowCallback(activity, endcard_container_img, null, R.mipmap.endcard_img));
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardNativeComponent] fillImage Failed: ", e));
        }
    }

    /**
     * An empty icon URL leaves whatever icon the layout already shows; otherwise it downloads like
     * fillImage with its own fallback icon.
     */
    public final void fillIcon(String icon_url, ImageView app_icon_b) {
        try {

            if (TextUtils.isEmpty(icon_url)) {
                return;
            }
            Map<String, Object> extraParams = new HashMap<>();
            extraParams.put("file_url", icon_url);
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.extras = extraParams;
            ApiRegistry.INSTANCE.request(config,context,new IconShowCallback(activity, app_icon_b, null, R.mipmap.vallania_end_card_app_icon_b));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardNativeComponent] fillIcon Failed: ", e));
        }
    }


    /**
     * The disclaimer shows only when the device filter flag equals 1, the ad is an interstitial
     * video or rewarded type, and the response carries a disclaimer; missing views are skipped one
     * by one.
     */
    public final void initDisclaimer(AdResponse response, View root) {
        try {
            boolean enabled = AppSettingHolder.DeviceFilter.settings.enabledFlag == 1;
            if (!enabled) {
                return;
            }
            if (!response.isInterstitialVideoType() && !response.isRewardAdType()) {
                //插屏视频、激励
                return;
            }

            if (response.getDisclaimer() != null) {

                View disclaimerMenu = root.findViewById(R.id.disclaimerMenu);
                DisclaimerView disclaimerLayout = root.findViewById(R.id.disclaimerLayout);

                if (disclaimerLayout != null) {
                    // White text is used on the landscape layout (orientation 2), gray on any
                    // other.
                    int textColor = (response.getOrt() == 2)
                            ? Color.WHITE
                            : Color.parseColor("#8C8C8C");
                    disclaimerLayout.showDisclaimer(
                            root,
                            response.getDisclaimer().type,
                            response.getDisclaimer().text,
                            textColor
                    );
                }

                if (disclaimerMenu != null) {
                    disclaimerMenu.setVisibility(View.VISIBLE);
                    // The menu click passes itself as the anchor so the popup positions against
                    // it.
                    disclaimerMenu.setOnClickListener(v -> toggleDisclaimerPopup(response, v));
                }
            }
        } catch (Exception e) {
            // 捕获并记录任何可能的异常，保证不影响主流程
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardNativeComponent] initDisclaimer Failed: ", e));
        }
    }

    /**
     * 切换 disclaimer 的显示状态。
     * 点击时，如果 popup 正在显示，则隐藏它。否则，创建并显示它。
     *
     * @param anchorView 触发显示/隐藏的按钮 View
     */
    public final void toggleDisclaimerPopup(AdResponse response, View anchorView) {
        // The anchor view's context is used for the popup rather than the component's
        // ComponentContext field.
        Context context = anchorView.getContext();

        AdvertiserInfo disclaimer = response.getDisclaimer();
        try {
            // A second tap on the menu closes an open popup; otherwise a new popup is built each
            // time and stored so onStopped can dismiss it.
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss();
                return;
            }

            disclaimerPopup = new DisclaimerPopup(context, disclaimer);
            disclaimerPopup.showAtAnchor(anchorView);
        } catch (Exception e) {
        }

    }

    /**
     * is_rewarded is true only when the context holds Boolean true under reward_available; a
     * missing entry or null context gives false.
     */
    public final void trackClose(String closeType) {
        Boolean reward_available = null;
        if (context != null) {
            reward_available = (Boolean) context.get("reward_available");
        }
        TrackManager.getInstance().trackEvent(new TrackEventData(context, "close")
                .putExtra("close_type", closeType)
                .putExtra("is_rewarded", reward_available != null && reward_available));
    }

    /**
     * dravivan_choice_click only forwards an event with the config and no progress listener; every
     * other type also attaches a listener that later records the final click URL.
     */
    public final void trackClick(String clickType) {
        try {
            //非点击回调
            if (clickType.equals("dravivan_choice_click")) {
                if (callback != null) {
                    ComponentIntermediateState state = new ComponentIntermediateState();
                    state.type = clickType;
                    state.extras.put("config", config);
                    callback.onEvent(state);
                }
                return;
            }
            if (callback != null) {
                ComponentIntermediateState state = new ComponentIntermediateState();
                state.type = clickType;
                state.extras.put("config", config);
                //点击追踪回调
                state.progress = new AdEventListener() {
                    @Override
                    public void onEvent(String event, Object data) {
                        //endcard 点击最终回调
                        if (data == null) return;

                        try {
                            // Only ClickResult payloads produce a click event; other non-null data
                            // is ignored.
                            if (data instanceof ClickResult) {
                                ClickResult result = (ClickResult) data;

                                TrackManager.getInstance().trackEvent(new TrackEventData(context, "click")
                                        .putExtra("click_url", result.clickFinalUrl)

                                );
                            }
                        } catch (Exception e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardNativeComponent] trackingClickFinal Failed: ", e));
                        }
                    }
                };
                callback.onEvent(state);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardNativeComponent] trackingClick Failed: ", e));
        }
    }


    /**
     * The adClick dispatch failing is logged and does not stop the click_start event, which
     * records the current time in milliseconds.
     */
    public final void trackAdClick() {
        try {
            //触发广告级别的点击回调
            context.listener.dispatchEvent("adClick", null);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardNativeComponent] Failed send ad click: ", e));
        }
        TrackManager.getInstance().trackEvent(new TrackEventData(context, "click_start")
                .putExtra("click_start_time", System.currentTimeMillis())

        );
    }


    /**
     * Can be called repeatedly: after the first call the handler is null and only the log runs.
     * Nulling the handler also makes any tick already running skip its repost.
     */
    public final void releaseSource() {
        try {
            if (handler != null) {
                if (countdownRunnable != null) {
                    handler.removeCallbacks(countdownRunnable);
                    countdownRunnable = null;
                }
                // Passing null removes every pending callback and message on this handler, not
                // just the countdown.
                handler.removeCallbacksAndMessages(null);
            }
            handler = null;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeComponent] releaseSource end!");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [EndCardNativeComponent] releaseSource failed:", e));
        }
    }

}
