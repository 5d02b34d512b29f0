/*
 * Runs the "show_scene" step: it reads the AdResponse stored under "show_ad" in the shared
 * ComponentContext and branches on its ad type. The two banner types are routed straight to a view
 * scene in-process. Every other non-empty type launches AdActivity under a new broadcast id and
 * registers an AdActivityLifecycleReceiver with this component as its listener. From then on the
 * lifecycle callbacks drive the flow: onCreated finds the Activity, publishes "activity" and
 * "om_sdk" into the context and dispatches a template scene; onDestroyed fires onAdClose, reports
 * tracking data and clears those keys.
 */
package com.vallania.sdk.flow.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AdErrorHandler;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;

import org.json.JSONObject;

@SceneComponent("show_scene")
public class ShowAdComponent extends BaseComponent implements AdActivityLifecycleReceiver.Listener {
    /**
     * Set in onCreated from AdActivityRegistry; it stays null when the registered Activity is
     * missing or already finishing.
     */
    public Activity activity;
    public AdResponse adResponse;
    /**
     * Key shared by the launched Activity (intent extra), the registry lookup, the lifecycle
     * receiver and the "broadcast_id" context entry; it stays 0 until startFullscreenActivity
     * assigns it.
     */
    public long broadcastId;
    /**
     * Flow callback from start; completed through handleResult on the banner and unknown-type
     * paths, while template scenes dispatched from onCreated take over completion for fullscreen
     * types.
     */
    public CallbackWrapper componentExecutor;
    public ComponentContext componentContext;
    public OMSDKApiProvider omSdkProvider;
    public String adType;
    public AdActivityLifecycleReceiver lifecycleReceiver;
    /**
     * Elapsed-realtime mark taken in onStarted; reportViewDestroyed subtracts it for
     * web_duration_stay, so if onStarted never ran the value is 0 and the duration equals time
     * since boot.
     */
    public long visibleSinceMillis;
    /**
     * Reset on every onResumed, so each resume/stop pair reports its own stay segment in
     * onStopped.
     */
    public long stayStartMillis;

    /**
     * Entry point of the scene: it validates context, response and type, then either shows a
     * banner in place or launches the fullscreen Activity and returns while the rest happens in
     * lifecycle callbacks.
     */
    @Override
    public final void start(ComponentContext context, CallbackWrapper callback, JSONObject jsonObject) {
        try {
            this.componentContext = context;
            this.sceneJson = jsonObject;
            this.componentExecutor = callback;
            VallaniaLog.logDuration(52);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] start");

            // With no context there is nowhere to report an error, so this only tracks and logs
            // before returning.
            if (componentContext == null) {
                TrackHelper.trackComponentContextNull("ShowAdComponent");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] componentContext is null, return!");
                return;
            }
            // A value of another type under "show_ad" throws ClassCastException here, which the
            // catch below reports as a display failure.
            AdResponse adResponse = (AdResponse) componentContext.get("show_ad");
            this.adResponse = adResponse;
            if (adResponse == null) {
                AdErrorHandler.handleError(context, ComponentError.SHOW_FAILED_AD_INVALID, "adResponse is null");
                return;
            }
            adType = adResponse.getAdType();
            if(TextUtils.isEmpty(adType)){
                AdErrorHandler.handleError(context, ComponentError.SHOW_FAILED_AD_TYPE_INVALID, "adType is invalid");
                return;
            }

            // Only these two exact strings take the in-process path; any other non-empty type,
            // including unknown ones, goes through the Activity launch.
            final boolean isEmbeddedBanner = "banner-video".equals(adType) ||
                    "banner".equals(adType);
            if (isEmbeddedBanner) {
                showBanner();
            } else {
                // 全屏广告类型直接启动Activity
                VallaniaLog.logDuration(53);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] Fullscreen ad, starting Activity");
                startFullscreenActivity();
                // 注意：全屏广告不在这里调用 callback.onComplete()
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"Failed to show ad",e);
            // The try also covers the logging before the null check, so the context can still be
            // null when the catch runs.
            if (componentContext != null) {
                componentContext.listener.dispatchCallback("onShowError", ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_DISPLAY_FAILED, "showAdComponent execute failed to show ad errorInfo:" + e.getMessage()));
            }
            // Failure is reported twice with different codes: the listener gets onShowError with
            // SHOW_FAILED_DISPLAY_FAILED, and the flow callback gets SHOW_FAILED_INTERNAL_ERROR.
            handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "showAdComponent execute failed to show ad errorInfo:" + e.getMessage()),componentContext);
        }

    }

    @Override
    public final void onStarted() {
        this.visibleSinceMillis = SystemClock.elapsedRealtime();
    }

    /**
     * Runs once the launched Activity reports creation: it resolves that Activity by broadcastId,
     * shares it and the OM provider through the context, then dispatches the scene matching
     * adType.
     */
    @Override
    public final void onCreated() {
        try {
            // A finishing Activity is evicted from the registry and treated as missing, so later
            // scenes never receive one that is being torn down.
            Activity activity = AdActivityRegistry.activities.get(broadcastId);
            if (activity != null && activity.isFinishing()) {
                AdActivityRegistry.activities.remove(broadcastId);
                activity = null;
            }

            this.activity = activity;
            if (this.activity == null) {
                AdErrorHandler.handleError(componentContext, ComponentError.SHOW_FAILED_MISSING_ACTIVITY, "AdActivity not found or already destroyed!");
                return;
            }
            if (componentContext != null) {
                // TemplateBannerComponent reads this "activity" entry, together with
                // "broadcast_id", to build its container.
                componentContext.put("activity", activity);
            }
            // 埋点：渲染完成（onCreate 时认为创建成功）
            TrackManager.getInstance().trackEvent(new TrackEventData(componentContext, "render_success"));

            final VallaniaLog.AdLogEvent logEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(logEvent, "    >> [ShowAdComponent] success");

            final AdResponse adResponse = this.adResponse;
            // A provider already created by showBanner is reused instead of replaced; onDestroyed
            // removes the "om_sdk" entry again.
            if (omSdkProvider == null) {
                omSdkProvider = new OMSDKApiProvider();
            }
            if (componentContext != null) {
                componentContext.put("om_sdk", omSdkProvider);
            }
            if (adResponse != null) {
                omSdkProvider.execute("init", adResponse, null, null, false,null);
            }
            String type = adType;
            // adType is non-empty here because start returned early otherwise. interstitial-video
            // and reward go to template_play, interstitial-banner goes to template_banner, the
            // banner types go to their view scenes, and any other type completes the flow
            // successfully at once.
            switch (type) {
                case "interstitial-video":
                case "reward":
                    componentContext.dispatch("template_play");
                    VallaniaLog.log(logEvent, "    >> [ShowAdComponent] router--》template_play");
                    break;
                case "interstitial-banner":
                    componentContext.dispatch("template_banner");
                    VallaniaLog.log(logEvent, "    >> [ShowAdComponent] router--》template_banner");
                    break;
                case "banner-video":
                    componentContext.dispatch("banner_video");
                    VallaniaLog.log(logEvent, "    >> [ShowAdComponent] router--》template_play");
                    break;
                case "banner":
                    componentContext.dispatch("banner_view");
                    VallaniaLog.log(logEvent, "    >> [ShowAdComponent] router--》template_play");
                    break;
                default:
                    handleResult(componentExecutor, true, null,componentContext);
                    break;
            }

        } catch (Exception e) {
            // Inside the catch, activity is the field, because the local declared in the try is
            // out of scope; it is non-null only if the registry lookup had succeeded, and that
            // Activity is then closed.
            AdErrorHandler.handleError(componentContext, ComponentError.SHOW_FAILED_INTERNAL_ERROR, "AdActivity onCreated failed:");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ShowAdComponent]  onCreated Failed: ", e));
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public final void onResumed() {
        this.stayStartMillis = SystemClock.elapsedRealtime();
    }

    @Override
    public final void onPaused() {

    }

    @Override
    public final void onStopped() {
        // Duration is measured from the latest onResumed, e.g. resumed at 10,000 ms and stopped at
        // 25,000 ms reports 15,000.
        TrackManager.getInstance().trackEvent(
                new TrackEventData(componentContext, "ad_duration_stay")
                        .putExtra("duration", SystemClock.elapsedRealtime() - this.stayStartMillis));
    }

    /**
     * Teardown runs in a fixed order: the close callback first, then receiver removal, tracking,
     * OM cleanup, and finally removal of the context keys other scenes read. Any exception is only
     * logged.
     */
    @Override
    public final void onDestroyed() {
        try {
            if (componentContext != null) {
                // 触发关闭广告回调
                componentContext.listener.dispatchCallback("onAdClose", null);
            }
            // 注销 BroadcastReceiver
            if (this.lifecycleReceiver != null) {
                lifecycleReceiver.unregister(lifecycleReceiver);
                // Clearing the field keeps a repeated onDestroyed from unregistering the same
                // receiver twice.
                this.lifecycleReceiver = null;
            }
            //上报视图销毁数据,web数据只有interstitial-banner广告才上报
            reportViewDestroyed(componentContext);
            OmsdkUtils.destroyOmsdk(componentContext);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdActivity] onDestroy");
            if (componentContext != null) {
                componentContext.remove("activity");
                componentContext.remove("om_sdk");
                componentContext.remove("view_control");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ShowAdComponent]  onDestroyed Failed: ", e));
        }
    }

    /**
     * 配置变更回调
     * 可以在这里处理屏幕旋转、语言切换等事件
     *
     * @param newConfig 新的配置信息
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * 处理BANNER类型广告展示
     */
    public final void showBanner() {
        // Banner path, with no Activity involved: it prepares and shares the OM provider, then
        // dispatches the banner scene; a missing context, empty type or unrecognised type
        // completes the flow as a success instead.
        try {
            final AdResponse adResponse = this.adResponse;
            if (omSdkProvider == null) {
                omSdkProvider = new OMSDKApiProvider();
            }
            if (componentContext != null) {
                componentContext.put("om_sdk", omSdkProvider);
            }
            if (adResponse != null) {
                omSdkProvider.execute("init", adResponse, null, null, false,null);
            }
            // 直接调用 dispatch 路由到对应的 View Controller
            if (componentContext != null && !TextUtils.isEmpty(adType)) {
                String type = adType;

                // 根据广告类型直接路由到对应的 View Controller scene
                switch (type) {
                    case "banner-video":
                        // 横幅视频广告，路由到 banner_video
                        componentContext.dispatch("banner_video");
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router --> banner_video");
                        break;
                    case "banner":
                        // 普通横幅广告（图片/HTML），路由到 banner_view
                        componentContext.dispatch("banner_view");
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router --> banner_view");
                        break;
                    default:
                        // 未知类型，直接完成
                        handleResult(componentExecutor, true, null, componentContext);
                        break;
                }
            } else {
                handleResult(componentExecutor, true, null, componentContext);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to handle banner show", e);
            handleResult(componentExecutor, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR,
                            "Failed to show banner: " + e.getMessage()),
                    componentContext);

        }
    }



    /**
     * Starts AdActivity from the application context and wires a lifecycle receiver for it;
     * exceptions other than a failed launch are rethrown to start, which reports them.
     */
    public final void startFullscreenActivity() {
        try {
            final Context appContext = AppContextHolder.getInstance().getContext();
            if (appContext == null) {
                AdErrorHandler.handleError(componentContext, ComponentError.SHOW_FAILED_APP_CONTEXT_IS_NULL, "app context is null");
                return;
            }

            // Each call takes the counter's next value, so every launch gets its own id and
            // registry key.
            this.broadcastId = AdActivityRegistry.idCounter.incrementAndGet();
            try {
                Intent intent = new Intent(appContext, AdActivity.class);
                // Starting an Activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK
                // on Android.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("broadcastIdentifier", this.broadcastId);
                appContext.startActivity(intent);
                VallaniaLog.logDuration(54);
            } catch (Exception ex) {
                // A failed launch returns before the id is published and before any receiver is
                // registered.
                AdErrorHandler.handleError(componentContext, ComponentError.SHOW_FAILED_APP_LAUNCH_FAILED, "app launch failed!");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] startActivity Failed: " + ex);
                return;
            }
            // Published only after a successful launch, for later scenes such as template_banner.
            componentContext.put("broadcast_id", broadcastId);
            // 注册 BroadcastReceiver 用于接收 Activity 生命周期事件
            AdActivityLifecycleReceiver receiver = new AdActivityLifecycleReceiver(broadcastId, this);
            this.lifecycleReceiver = receiver;
            // The receiver is registered on the application context, which outlives the Activity,
            // and onDestroyed unregisters it.
            receiver.register(receiver, appContext);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to handle fullscreen show", e);
            throw e;
        }
    }

    /**
     * Sends destroy-time tracking: two web events only for interstitial-banner, labelled "mraid"
     * or "html" from the response, and a native destroy event under the numeric event name for
     * every type.
     */
    public final void reportViewDestroyed(ComponentContext componentContext) {
        // --- 上报 Web 销毁相关数据 ---
        if (!TextUtils.isEmpty(adType) && adType.equals("interstitial-banner")) {
            // adResponse is non-null here, because adType is assigned only after start has
            // confirmed the response exists.
            TrackManager.getInstance().trackEvent(
                new TrackEventData(componentContext, "web_recycle_done")
                        .putExtra("web_load_type", adResponse.isMraid() ? "mraid" : "html")
            );
            TrackManager.getInstance().trackEvent(
                new TrackEventData(componentContext, "web_duration_stay")
                        .putExtra("web_load_type", adResponse.isMraid() ? "mraid" : "html")
                        .putExtra("duration", SystemClock.elapsedRealtime() - this.visibleSinceMillis)
            );
        }
        // --- 上报 Native 销毁时间 ---
        TrackManager.getInstance().trackEvent(
                new TrackEventData(componentContext, "2000151")
                        .putExtra("native_view_destroy_time", System.currentTimeMillis())
        );

    }

    // ShowListener 接口定义
    public interface ShowListener {
    }


}
