/*
 * Shows an ad's web creative, either MRAID or plain HTML, full screen inside an AdActivity as one
 * step of an ad flow. play must run first: it takes the activity, ad response and executor from
 * the FlowContext, inflates the layout, builds the ad view and starts the timer that reveals the
 * close button. The ad view then calls back through the BannerListener methods (load start, load,
 * show, click, failure), which record tracking events and dispatch ComponentEvents to the
 * executor. Activity lifecycle calls come in through the registered receiver and are passed on to
 * the ad view, and onDestroy tears everything down.
 */
package com.vallania.sdk.flow.components;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.banner.BannerListener;
import com.vallania.sdk.base.common.banner.AdBannerView;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidAdView;
import com.vallania.sdk.base.common.model.api.ApiClickResult;
import com.vallania.sdk.base.common.model.api.ApiResponse;
import com.vallania.sdk.base.common.view.AdViewCallbacks;
import com.vallania.sdk.base.manager.SharedLocks;
import com.vallania.sdk.base.manager.TimeManager;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.api.ViewControlApiProvider;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.ComponentCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.flow.model.ComponentEventCallback;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.ResultCallback;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * Every handler catches its own exceptions and only logs them, so a failing tracking call or view
 * lookup never escapes into the activity or the ad view.
 */
@SceneComponent("template_banner")
public class TemplateBannerComponent extends BaseViewComponent implements BannerListener, ViewControlApiProvider.ViewControlClickListener, AdActivityLifecycleReceiver.Listener {
    public AdActivity activity;
    public ComponentCallback executor;
    public ImageView closeView;
    public AdResponse adResponse;
    public AdViewCallbacks adView;
    public FrameLayout webViewContainer;
    public ImageView safetyImage;
    /**
     * Gates the back key in handleBackPressed; it only becomes true when the countdown task fires
     * and closeView exists.
     */
    public boolean closeAllowed = false;
    /**
     * Stays -1 until play reads broadcast_id from the flow context; the lifecycle receiver is
     * built with this id.
     */
    public long broadcastId = -1L;
    public AdActivityLifecycleReceiver lifecycleReceiver;
    public JSONObject config;
    /**
     * Last orientation seen, captured in play and compared in onConfigurationChanged to detect
     * real rotations.
     */
    public int orientation;
    public FlowContext flowContext;
    /**
     * Seconds before the close button appears; play multiplies it by 1000 for the handler delay,
     * so 5 means 5000 ms.
     */
    public long countdown;
    /**
     * Base for the load durations, taken from SystemClock.elapsedRealtime so wall-clock changes do
     * not skew them.
     */
    public long loadStartTime;
    /**
     * Bound to the main looper so the delayed close reveal can touch views; play's failure path
     * and onDestroy clear it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Wires the inflated layout to the view control provider and leaves the close button hidden
     * until the countdown ends. The count and volume frames are hidden before any provider check,
     * so they stay hidden even when no provider is present. If the flow context or provider is
     * missing, closeView stays null, so the countdown never sets closeAllowed and the back key
     * does nothing.
     */
    public final void registerControlView(View webView) {
        try {
            webView.findViewById(R.id.count_fra).setVisibility(View.GONE);
            webView.findViewById(R.id.volume_fra).setVisibility(View.GONE);
            FlowContext syncFlowContext = flowContext;
            if (syncFlowContext == null) {
                return;
            }
            ViewControlApiProvider viewControlApiProvider = (ViewControlApiProvider) syncFlowContext.get("view_control");
            if (viewControlApiProvider == null) {
                return;
            }
            viewControlApiProvider.call("init", AdFlowConfig.getInstance().getViewControlConfig(), null, null, false, null);
            viewControlApiProvider.setClickListener(this);
            closeView = webView.findViewById(R.id.ad_close);
            viewControlApiProvider.call("closeView", "closeView", closeView);
            closeView.setVisibility(View.GONE);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] registerControlView Failed: " + e);
        }
    }

    /**
     * Only the "closeView" tag, the same name used when the close view was registered, is acted
     * on; other tags and untagged views are ignored.
     */
    @Override
    public final void onViewClick(View view, float x, float y) {
        if (view != null && view.getTag() != null) {
            try {
                String tag = String.valueOf(view.getTag());
                switch (tag) {
                    case "closeView":
                        // Copied to a local before the null check so a concurrent change to the
                        // field cannot slip in between the check and the call.
                        ComponentCallback executor = this.executor;
                        if (executor != null) {
                            executor.close();
                        }
                        TrackManager.getInstance().track(new TrackEventData("close", flowContext)
                                .putData("close_type", "user_click"));
                        break;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] onViewClick Failed: " + e);
            }

        }
    }

    /**
     * Reports the web render process as gone; whether the ad was already on screen decides, in
     * handleShowError, whether onShowError is sent.
     */
    @Override
    public final void onRenderProcessGone(RenderProcessGoneDetail detail, boolean isAdShowing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] onRenderProcessGone isCrash: " + detail.didCrash());
        }
        handleShowError(new ComponentError(ComponentError.CODE_RENDER_PROCESS_GONE), isAdShowing);

        // Stays "unknown" below API 26, where RenderProcessGoneDetail.didCrash is not available;
        // from API 26 on, a crash gives "crash" and a kill by the system gives "system".
        String status = "unknown";
        if (detail != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            status = detail.didCrash() ? "crash" : "system";
        }

        TrackManager.getInstance().track(new TrackEventData("web_render_gone", flowContext)
                .putData("web_load_type", adResponse.isMraid() ? "mraid" : "html")
                .putData("status", status)
                .putData("ad_is_showing", isAdShowing)
        );
    }

    @Override
    public final void onLoadStart() {
        try {
            // Read later by callbackAdLoad and callbackAdShowFailed: a start at 10000 ms and a
            // success at 12500 ms report a duration of 2500.
            loadStartTime = SystemClock.elapsedRealtime();
            TrackManager.getInstance().track(new TrackEventData("web_load_start", flowContext)
                    .putData("web_load_type", adResponse.isMraid() ? "mraid" : "html")
                    .putData("start_time", loadStartTime)

            );
            TrackingApiProvider.track("trackAdLoad", flowContext);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  onLoadStart Failed: " + e);
        }
    }

    @Override
    public final void callbackAdShowFailed(ComponentError error, boolean isShowing) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] callbackAdShowFailed error=" + error.toString() + ", isShowing=" + isShowing);
            handleShowError(error, isShowing);
            if (adResponse != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] callbackAdShowFailed templateUrl=" + adResponse.getTemplateUrl());
                TrackManager.getInstance().track(new TrackEventData("web_native_safety", flowContext)
                        .putData("web_load_type", adResponse.isMraid() ? "mraid" : "html"));
                TrackManager.getInstance().track(new TrackEventData("web_load_failed", flowContext)
                        .putData("web_load_type", adResponse.isMraid() ? "mraid" : "html")
                        .putData("duration", SystemClock.elapsedRealtime() - loadStartTime)
                );
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] callbackAdShowFailed failed, e:" + e);
        }

    }

    /**
     * Applies the MRAID view's requested orientation once more after loading, picking up whatever
     * value the view holds at that point; plain HTML banners keep the orientation set in play.
     */
    @Override
    public final void callbackAdLoad() {
        try {
            if (activity != null) {
                if (adView != null) {
                    if (adView instanceof MraidAdView) {
                        activity.setRequestedOrientation(((MraidAdView) adView).getRequestedOrientation());
                    }
                }
            }
            TrackManager.getInstance().track(new TrackEventData("web_load_success", flowContext)
                    .putData("web_load_type", adResponse.isMraid() ? "mraid" : "html")
                    .putData("duration", SystemClock.elapsedRealtime() - loadStartTime));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  callbackAdLoad Failed: " + e);
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] callbackAdLoad");
    }

    @Override
    public final void callbackAdShow() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] callbackAdShow");
            TrackManager.getInstance().track(new TrackEventData("render_success", flowContext));
            if (executor != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] callback by onActivityResumed!");
                ComponentEvent event = new ComponentEvent();
                event.type = "banner_show";
                event.data.put("config", config);
                executor.dispatch(event);
            }
            // Read before the flow context check; if adView were null this throws and is only
            // logged, so no session starts.
            WebView view = adView.getWebView();
            FlowContext syncFlowContext = flowContext;
            if (syncFlowContext == null) {
                return;
            }
            OMSDKApiProvider omsdkApiProvider = (OMSDKApiProvider) syncFlowContext.get("om_sdk");
            if (omsdkApiProvider == null) {
                return;
            }
            omsdkApiProvider.call("start_html", view, null, syncFlowContext, true, new ResultCallback());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  callbackAdShow Failed: " + e);
        }

    }

    @Override
    public final void callbackAdClick(String clickUrl) {
        try {
            reportAdClick();
            ComponentCallback executor = this.executor;
            if (executor != null) {
                ComponentEvent event = new ComponentEvent();
                event.type = "template_click";
                event.data.put("config", config);
                event.data.put("clickUrl", clickUrl);
                event.callback = new ComponentEventCallback() {
                    @Override
                    public void onEvent(String key, Object o) {
                        // The callback may be invoked more than once with different payloads: an
                        // ApiClickResult records a "click" with the final URL, an ApiResponse
                        // records "track_click" with its success flag, and null or other types are
                        // ignored.
                        if (o != null) {
                            try {
                                if (o instanceof ApiClickResult) {
                                    ApiClickResult clickResult = (ApiClickResult) o;
                                    TrackManager.getInstance().track(new TrackEventData("click", flowContext)
                                            .putData("click_url", clickResult.clickUrl)
                                    );
                                } else if (o instanceof ApiResponse) {
                                    ApiResponse response = (ApiResponse) o;
                                    boolean status = response.success;
                                    String url = response.trackUrl;
                                    TrackManager.getInstance().track(new TrackEventData("track_click", flowContext)
                                            .putData("tracking_status", status)
                                            .putData("track_url", url)
                                    );
                                }
                            } catch (Exception e) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  trackingClickFinal Failed: " + e);
                            }

                        }
                    }
                };
                executor.dispatch(event);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  callbackAdClick Failed: " + e);
        }
    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onRestart() {

    }

    /**
     * Passes resume to the ad view together with the activity, which onDestroy sets to null
     * afterwards.
     */
    @Override
    public final void onResume() {
        AdViewCallbacks mraidAdView = this.adView;
        if (mraidAdView != null) {
            mraidAdView.onResume(activity);
        }
    }

    @Override
    public final void onPause() {
        AdViewCallbacks mraidAdView = this.adView;
        if (mraidAdView != null) {
            mraidAdView.onPause(activity);
        }
    }

    @Override
    public final void onStop() {

    }

    /**
     * Pending handler tasks are removed first so the delayed close reveal cannot run against views
     * that are being torn down.
     */
    @Override
    public final void onDestroy() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] onDestroy ");
        try {
            handler.removeCallbacksAndMessages(null);
            if (adView != null) {
                adView.destroy();
            }
            if (lifecycleReceiver != null) {
                // Set to null after unregistering so that a later play call would create and
                // register a new receiver instead of skipping it.
                lifecycleReceiver.unregister(lifecycleReceiver);
                lifecycleReceiver = null;
            }
            if (activity != null) {
                activity.contentView.removeAllViews();
            }
            activity = null;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  onDestroyed Failed: " + e);
        }

    }

    /**
     * The ad view only hears about real orientation flips; other configuration changes leave it
     * alone. It is told through onResume, not a dedicated call.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        try {
            if (orientation != newConfig.orientation) {
                AdViewCallbacks mraidAdView = adView;
                if (mraidAdView != null) {
                    mraidAdView.onResume(activity);
                }
                orientation = newConfig.orientation;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  onConfigurationChanged Failed: " + e);
        }
    }

    @Override
    public final boolean handleBackPressed() {
        try {
            if (!closeAllowed) {
                return true;
            } else {
                TrackManager.getInstance().track(new TrackEventData("close", flowContext)
                        .putData("close_type", "user_click"));
                ComponentCallback executor = this.executor;
                if (executor != null) {
                    executor.close();
                }
                return true;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  handleBackPressed Failed: " + e);
            return true;
        }
    }

    @Override
    public final void play(FlowContext flowContext, ComponentCallback executor, JSONObject params) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] start");
            // params and config end up holding the same object; config is what gets attached to
            // the banner_show and template_click events.
            this.params = params;
            this.flowContext = flowContext;
            this.executor = executor;
            this.config = params;
            // An activity that is already set is reused, so a second play call keeps the first
            // activity.
            if (activity == null) {
                activity = (AdActivity) flowContext.get("activity");
            }
            // Unboxed into a long, so a missing broadcast_id throws a NullPointerException here
            // and the catch reports an internal error.
            broadcastId = (Long) flowContext.get("broadcast_id");
            if (activity != null) {
                activity.component = this;
                // Registered only once per component; onDestroy unregisters it and clears the
                // field.
                if (lifecycleReceiver == null) {
                    lifecycleReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
                    lifecycleReceiver.register(lifecycleReceiver, activity.getApplicationContext());
                }
                ViewGroup contentRootView = activity.contentView;
                // Cleared so that any earlier content in the activity is replaced rather than
                // stacked under the banner.
                contentRootView.removeAllViews();
                adResponse = (AdResponse) flowContext.get("show_ad");
                if (adResponse == null) {
                    // The catch block matches this exact message to report SHOW_FAILED_AD_INVALID
                    // instead of the internal error code, so the two strings must stay the same.
                    throw new RuntimeException("adResponse is null");
                } else {
                    LayoutInflater userInflater = activity.getLayoutInflater();
                    View webView = userInflater.inflate(R.layout.activity_zm_fullscreen_banner_vertical, null);
                    int ort = adResponse.getOrt();
                    // Only plain HTML banners use the response's ort value: 2 becomes landscape
                    // (0), while 1 and any other value become portrait (1). MRAID creatives take
                    // the orientation from the MRAID view below.
                    if (!adResponse.isMraid()) {
                        switch (ort) {
                            case 1:
                                activity.setRequestedOrientation(1);
                                break;
                            case 2:
                                activity.setRequestedOrientation(0);
                                break;
                            default:
                                activity.setRequestedOrientation(1);
                        }
                    }
                    // Runs before the layout is attached so the close button is already hidden
                    // when the view first draws.
                    registerControlView(webView);
                    contentRootView.addView(webView);
                    webViewContainer = webView.findViewById(R.id.layout_webview_container);
                    safetyImage = webView.findViewById(R.id.img_safety);

                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] interstitial banner isMraid=" + adResponse.isMraid());
                    // Read after the orientation request and before the ad view is built, as the
                    // base for onConfigurationChanged.
                    orientation = activity.getResources().getConfiguration().orientation;

                    if (adResponse.isMraid()) {
                        // Built with the holder's context but then given the activity; it loads
                        // before its view is added to the container.
                        MraidAdView mraidAdView = new MraidAdView(ContextHolder.getInstance().getContext(), adResponse);
                        mraidAdView.setContext(activity);
                        mraidAdView.setAdViewListener(this);
                        mraidAdView.load();
                        webViewContainer.addView(mraidAdView.getAdView());
                        adView = mraidAdView;
                        activity.setRequestedOrientation(mraidAdView.getRequestedOrientation());
                    } else {
                        // The HTML banner takes the container and adds its own view, so, unlike
                        // the MRAID branch, nothing is added here.
                        AdBannerView adBannerView = new AdBannerView(webViewContainer, adResponse);
                        adView = adBannerView;
                        adBannerView.listener = this;
                        adBannerView.initWebView();
                    }

                    countdown = adResponse.getCountdown();
                    // Fires on the main thread after countdown seconds; a countdown of 0 reveals
                    // the button on the next looper pass.
                    handler.postDelayed(() -> {
                        if (closeView != null) {
                            closeAllowed = true;
                            closeView.setVisibility(View.VISIBLE);
                        }
                    }, countdown * 1000L);
                }
            } else {
                try {
                    // onShowError is sent here with the missing-activity code, and the catch block
                    // below sends it again with the internal error code.
                    this.flowContext.callbacks.invoke("onShowError", ComponentError.create(ComponentError.SHOW_FAILED_MISSING_ACTIVITY));
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] Missing Activity: " + e);
                }
                throw new Exception("AdActivity not found or already destroyed");
            }
        } catch (Exception e) {
            // failure reporting itself must never throw out of play
            try {
                // Drops the pending close reveal, since the activity is being finished and its
                // views will not be shown.
                handler.removeCallbacksAndMessages(null);
                if (activity != null) {
                    activity.finish();
                }
                int errorCode = ComponentError.SHOW_FAILED_INTERNAL_ERROR;
                if ("adResponse is null".equals(e.getMessage())) {
                    errorCode = ComponentError.SHOW_FAILED_AD_INVALID;
                }
                this.flowContext.callbacks.invoke("onShowError", ComponentError.create(errorCode));
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to play template", e);
                // The executor is always told SHOW_FAILED_INTERNAL_ERROR, with the exception
                // message appended, whichever code the flow callbacks got.
                notifyFailed(executor, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "templateBannerPlayComponent failed to play " + e.getMessage()), flowContext);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Replaces the creative with the fallback image and shows the close button. onShowError is
     * only sent when the ad was not yet showing, and if that send throws, the method returns
     * without touching the views. closeAllowed is left as it is, so the back key still waits for
     * the countdown.
     */
    public final void handleShowError(ComponentError error, boolean isShowing) {
        if (!isShowing) {
            try {
                flowContext.callbacks.invoke("onShowError", error);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] failedHandler failed, e:" + e);
                return;
            }
        }
        try {
            // Destroyed before the container is hidden; the same adView is destroyed again in
            // onDestroy if it is still set.
            if (adView != null) {
                adView.destroy();
            }
            if (webViewContainer != null) {
                webViewContainer.setVisibility(View.GONE);
            }
            if (safetyImage != null) {
                safetyImage.setVisibility(View.VISIBLE);
                safetyImage.setImageResource(R.mipmap.endcard_img);
            }
            if (closeView != null) {
                closeView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] failedHandler failed, e:" + e);
        }
    }

    /**
     * Sends the adClick callback and records click_start with the server time; a failure in the
     * callback is logged and does not stop the tracking event.
     */
    public final void reportAdClick() {
        try {
            flowContext.callbacks.invoke("adClick", null);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] Failed send ad click: " + e);
        }
        ReentrantReadWriteLock lock = SharedLocks.lock;
        TrackManager.getInstance().track(new TrackEventData("click_start", flowContext)
                .putData("click_start_time", TimeManager.INSTANCE.getCurrentServerTime()));
    }
}
