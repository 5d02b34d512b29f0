/*
 * Takes the ad response stored in the shared component context under "show_ad", sorts it by ad
 * type and sends the flow to the next scene. Banner and native types are routed at once from
 * execute. Every other type launches AdActivity with a fresh broadcast id and registers a
 * lifecycle receiver, so routing for those ads happens later in onActivityCreated, once the
 * activity is found in AdActivityRegistry. The start, resume and stop callbacks record timestamps
 * for duration tracking, and onActivityDestroyed unregisters the receiver and removes the per-show
 * context entries. execute must run first because every callback reads the fields it sets.
 */
package com.vallania.sdk.flow.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AdErrorReporter;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.components.helper.ComponentHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.BannerUtils;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Component that routes an ad response to its show scene, launching AdActivity for fullscreen ads.
 */
@SceneComponent("show_scene")
public class ShowAdComponent extends BaseComponent implements AdActivityLifecycleReceiver.Listener {

    /**
     * Kept from execute so the lifecycle callbacks, which get no context argument, can report
     * errors, track events and route.
     */
    public ComponentContext context;

    public String adType;

    public Activity activity;

    /**
     * Non-null only between a successful launchActivity and onActivityDestroyed, which unregisters
     * it and clears the field.
     */
    public AdActivityLifecycleReceiver activityReceiver;

    public AdResponse adResponse;

    public ComponentExecutor callback;

    /**
     * Created lazily by initOmSdk and then reused by later calls on the same instance.
     */
    public OMSDKApiProvider omSdkProvider;

    /**
     * Set by launchActivity from AdActivityRegistry.nextId and passed to AdActivity as an intent
     * extra; onActivityCreated uses it to find the matching activity in the registry.
     */
    public long broadcastId;

    /**
     * Set on each resume; onActivityStopped subtracts it. If the activity stops before any resume,
     * it is still 0, so the reported duration is the whole elapsed-realtime value.
     */
    public long adStartTime;

    /**
     * Set when the activity starts and read only by trackViewClose for interstitial-banner ads.
     */
    public long webStartTime;

    @Override
    public final void execute(ComponentContext context, ComponentExecutor callback, JSONObject parameters) {
        try {
            // Stored before any check so that the catch block and the later activity callbacks see
            // the same context and callback.
            this.context = context;
            this.parameters = parameters;
            this.callback = callback;

            VallaniaLog.logDuration(52);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] start");
            // A null context ends the call without notifying the callback, because reporting and
            // notifying both need the context.
            if (context == null) {
                TrackHelper.trackComponentContextNull("ShowAdComponent");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] componentContext is null, return!");
                return;
            }

            // The cast throws ClassCastException if another type is stored under "show_ad"; the
            // catch below handles that as a display failure.
            adResponse = (AdResponse) context.get("show_ad");
            if (adResponse == null) {
                AdErrorReporter.reportError(context, ComponentError.SHOW_FAILED_AD_INVALID, "adResponse is null");
                return;
            }
            adType = adResponse.getAdType();
            if (TextUtils.isEmpty(adType)) {
                AdErrorReporter.reportError(context, ComponentError.SHOW_FAILED_AD_TYPE_INVALID, "adType is invalid");
                return;
            }

            // Any type outside these four lists goes to launchActivity; for example "reward" or
            // "interstitial-video" take the fullscreen branch.
            boolean isBannerAd = "banner-video".equals(adType) || "banner".equals(adType);
            boolean isNativeAd = "native-video".equals(adType) || "native-image".equals(adType);

            if (isBannerAd) {
                this.routeBannerShow();
            } else if (isNativeAd) {
                this.routeNativeShow();
            } else {
                VallaniaLog.logDuration(53);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] Fullscreen ad, starting Activity");
                this.launchActivity();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to show ad", e);
            try {
                AdErrorReporter.reportComponentError(context, ComponentError.createCustomInternalMsg(
                        ComponentError.SHOW_FAILED_DISPLAY_FAILED, "showAdComponent execute failed to show ad errorInfo:" + e.getMessage()));
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                } else {
                    ComponentHelper.closeAdActivity();
                }
            } catch (Exception exception) {
                TrackHelper.trackComponentExecuteException(context, e.getMessage());
            }
            this.notifyResult(callback, false, ComponentError.createCustomInternalMsg(
                    ComponentError.SHOW_FAILED_INTERNAL_ERROR, "showAdComponent execute failed to show ad errorInfo:" + e.getMessage()), context);
        }
    }

    @Override
    public final void onActivityCreated() {
        try {
            // The registry is keyed by the broadcast id made in launchActivity, so this finds the
            // activity started for this particular show.
            Activity actualActivity = (Activity) AdActivityRegistry.activities.get(broadcastId);
            // An activity that is already finishing is removed from the registry and treated as
            // missing, so the show is closed and reported instead.
            if (actualActivity != null && actualActivity.isFinishing()) {
                // Drop an activity that is already finishing
                AdActivityRegistry.activities.remove(broadcastId);
                actualActivity = null;
            }
            activity = actualActivity;
            if (activity == null) {
                ComponentHelper.closeAdActivity();
                AdErrorReporter.reportError(context, ComponentError.SHOW_FAILED_MISSING_ACTIVITY, "AdActivity not found or already destroyed!");
                return;
            }
            // Stores the activity so that later scenes reading the context can reach it;
            // onActivityDestroyed removes it again.
            if (context != null) {
                context.put("activity", activity);
            }

            TrackManager.getInstance().trackEvent(new TrackEventData(context, "render_success"));
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] success");
            // Fullscreen ads start OM SDK here rather than in execute, because only now does a
            // live activity exist.
            this.initOmSdk(adResponse);
            switch (adType) {
                case "interstitial-banner":
                    context.route("template_banner");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router--》template_banner");
                    break;
                case "interstitial-video":
                case "reward":
                    context.route("template_play");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router--》template_play");
                    break;
                case "banner-video":
                    context.route("banner_video");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router--》template_play");
                    break;
                case "banner":
                    context.route("banner_view");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router--》template_play");
                    break;
                // Fullscreen types with no template case, for example any type not named above,
                // complete the component at once with success.
                default:
                    notifyResult(callback, true, null, context);
                    break;
            }
        } catch (Exception e) {
            AdErrorReporter.reportError(context, ComponentError.SHOW_FAILED_INTERNAL_ERROR, "AdActivity onCreated failed:" + e);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [ShowAdComponent]  onCreated Failed: ", e));
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            } else {
                ComponentHelper.closeAdActivity();
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public final void onActivityStarted() {
        webStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void onActivityStopped() {
        // Duration is stop time minus the last resume time; for example, resumed at 10000 ms and
        // stopped at 25000 ms gives 15000.
        TrackManager.getInstance().trackEvent(new TrackEventData(context,
                "ad_duration_stay").putParam("duration", SystemClock.elapsedRealtime() - adStartTime));
    }

    @Override
    public final void onActivityResumed() {
        adStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void onActivityPaused() {
    }

    @Override
    public final void onActivityDestroyed() {
        try {
            // Listeners in the context extras get onAdClose before any teardown happens.
            if (context != null && context.extras != null) {
                context.extras.notifyEvent("onAdClose", null);
            }
            if (activityReceiver != null) {
                activityReceiver.unregister(activityReceiver);
                // Clearing the field means that a repeated destroy callback skips unregistering.
                activityReceiver = null;
            }
            // Close tracking reads adType, adResponse and webStartTime, so it has to run before
            // the context entries are removed.
            trackViewClose(context);
            BannerUtils.release(context);

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdActivity] onDestroy");
            // Removes the entries added for this show, including the activity and OM SDK provider
            // put in by onActivityCreated and initOmSdk.
            if (context != null) {
                context.remove("activity");
                context.remove("om_sdk");
                context.remove("view_control");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [ShowAdComponent]  onDestroyed Failed: ", e));
        }
    }

    /**
     * Handles native ad format routing.
     */
    public final void routeNativeShow() {
        // Any exception is logged and rethrown to execute, which reports it and notifies the
        // callback with failure.
        try {
            this.initOmSdk(adResponse);
            switch (adType) {
                case "native-video":
                    context.route("native_video");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router --> native_video");
                    break;
                case "native-image":
                    context.route("native_image");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router --> native_image");
                    break;
                default:
                    this.notifyResult(callback, true, null, context);
                    break;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to handle native show", e);
            throw e;
        }
    }

    /**
     * Handles banner ad format routing.
     */
    public final void routeBannerShow() {
        // Same pattern as the native route: set up OM SDK first, then route by exact type, and
        // rethrow failures to execute.
        try {
            this.initOmSdk(adResponse);
            switch (adType) {
                case "banner-video":
                    // Banner ad video
                    context.route("banner_video");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router --> banner_video");
                    break;
                case "banner":
                    // Banner ad (image)
                    context.route("banner_view");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router --> banner_view");
                    break;
                default:
                    this.notifyResult(callback, true, null, context);
                    break;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to handle banner show", e);
            throw e;
        }
    }

    /**
     * SneakyThrows lets this method rethrow the checked Exception made below without declaring it,
     * so execute's catch still receives it.
     */
    @SneakyThrows
    public final void launchActivity() {
        try {
            Context appContext = AppContextHolder.getInstance().getAppContext();
            // Without an application context no activity can start; the error is reported and no
            // broadcast id or receiver is created.
            if (appContext == null) {
                AdErrorReporter.reportError(context, ComponentError.SHOW_FAILED_APP_CONTEXT_IS_NULL, "app context is null");
                return;
            }

            // Each launch gets a new id from the shared atomic counter, so callbacks from an older
            // AdActivity do not match this show.
            broadcastId = AdActivityRegistry.nextId.incrementAndGet();
            
            // Failures while starting the activity are logged and rewrapped before reaching the outer handler
            try {
                final Intent intent = new Intent(appContext, AdActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a
                // non-Activity context such as the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("broadcastIdentifier", broadcastId);
                try {
                    appContext.startActivity(intent);
                } catch (Exception e) {
                    // Tracking the launch failure has its own try block, so an error there cannot
                    // replace the launch exception that is rethrown next.
                    try {
                        TrackManager.getInstance().trackEvent(new TrackEventData(adResponse, context, "launch_activity_failed"));
                    } catch (Exception e2) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHelper]  trackDntStatus Failed: " + e2);
                    }
                    throw new Exception("app launch failed : " + e);
                }

                VallaniaLog.logDuration(54);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] startActivity Failed: " + e);
                throw new Exception("app launch failed : " + e);
            }
            // The id is stored and the receiver registered only after startActivity returned
            // without error; a failed launch leaves both unset.
            context.put("broadcast_id", broadcastId);
            activityReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
            activityReceiver.register(activityReceiver, appContext);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to handle fullscreen show", e);
            throw e;
        }
    }

    public final void trackViewClose(ComponentContext context) {
        // Only interstitial-banner ads send the web events. The load type is mraid or html
        // according to the response, and the web duration is measured from the last activity
        // start.
        if (!TextUtils.isEmpty(adType) && adType.equals("interstitial-banner")) {
            TrackManager.getInstance().trackEvent(new TrackEventData(context,
                    "web_recycle_done").putParam("web_load_type", adResponse.isMraid() ? "mraid" : "html"));
            TrackManager.getInstance().trackEvent(new TrackEventData(context,
                    "web_duration_stay").putParam("web_load_type", adResponse.isMraid() ? "mraid" : "html")
                    .putParam("duration", SystemClock.elapsedRealtime() - webStartTime));
        }
        // Sent for every ad type, with the close time in wall-clock milliseconds rather than
        // elapsed realtime.
        TrackManager.getInstance().trackEvent(new TrackEventData(context, "2000151").putParam("native_view_destroy_time", System.currentTimeMillis()));
    }

    public final void initOmSdk(AdResponse adResponse) {
        // The provider is put into the context even when adResponse is null, but "init" runs only
        // when a response is present.
        if (omSdkProvider == null) {
            omSdkProvider = new OMSDKApiProvider();
        }
        if (context != null) {
            context.put("om_sdk", omSdkProvider);
        }
        if (adResponse != null) {
            omSdkProvider.execute("init", adResponse, null, null, false, null);
        }
    }

    public interface ShowListener {
    }
}
