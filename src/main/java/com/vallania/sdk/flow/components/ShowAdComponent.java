/*
 * Shows a loaded ad by one of two paths. Banner and native formats go straight to a view scene
 * after OM SDK setup. Every other format opens AdActivity in a new task, tagged with a fresh
 * broadcast id, and registers a lifecycle receiver for that id so the activity's broadcasts call
 * back into this component. onCreated then picks a template scene by ad type, the pause, resume
 * and stop callbacks feed duration tracking, and onDestroyed closes the ad, unregisters the
 * receiver and removes the ad's entries from the flow context that all these steps share.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.executor.MainThreadCallback;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.BaseBroadcastReceiver;
import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.manager.SharedLocks;
import com.vallania.sdk.base.manager.TimeManager;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.api.ViewControlApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.components.IComponent.ComponentCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.ApiCallback;
import com.vallania.sdk.ads.interstitialads.AdErrorFormatter;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

@SceneComponent("show_scene")
public class ShowAdComponent extends BaseComponent implements AdActivityLifecycleReceiver.Listener {

    public interface ShowListener {
    }

    /**
     * Flow context saved by execute; every lifecycle callback reads and writes the shared ad state
     * through it.
     */
    public ComponentContext flowContext;

    /**
     * Callback passed to finish to end this component, either on error or when no template scene
     * follows.
     */
    public ComponentCallback executor;
    public AdResponse adResponse;

    public OMSDKApiProvider omSdkProvider;
    public AdActivityLifecycleReceiver lifecycleReceiver;
    /**
     * Id taken from AdActivityRegistry.nextId for each AdActivity launch; it ties together the
     * intent extra, the lifecycle receiver and the registry lookup of the activity in onCreated.
     */
    public long broadcastId;
    /**
     * Cached so reportWebRecycle can later tell whether the web tracking events apply.
     */
    public String adType;
    /**
     * Elapsed-realtime stamps set by onPaused and onResumed, used as the start points of the web
     * stay and ad stay durations.
     */
    public long pauseStartTime;
    public long resumeStartTime;

    /**
     * 启动广告展示：打开 AdActivity 并注册其生命周期广播
     *
     * @param executor 执行结束时回调
     */
    @Override
    public final void execute(ComponentContext flowContext, MainThreadCallback executor, JSONObject data) {
        try {
            this.flowContext = flowContext;
            this.sceneParams = data;
            this.executor = executor;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] start");
            // 1. 获取应用上下文
            Context context = ContextHolder.getInstance().getContext();
            // A null flow context ends execution here without calling finish, so the executor
            // receives no result.
            if (flowContext == null) return;
            // Banner and native types are shown in place, in their view scene, without AdActivity.
            AdResponse showAd = (AdResponse) flowContext.get("show_ad");
            // Only these four types take the in-place path; any other type, or a missing show_ad,
            // opens AdActivity.
            if (showAd != null && ("banner".equals(showAd.getAdType()) || "banner-video".equals(showAd.getAdType())
                    || "native-image".equals(showAd.getAdType()) || "native-video".equals(showAd.getAdType()))) {
                routeBannerShow(showAd);
                return;
            }
            // 生成唯一 ID
            broadcastId = AdActivityRegistry.nextId.incrementAndGet();
            // 将 broadcastId 放入上下文
            flowContext.put("broadcast_id", broadcastId);

            try {
                // 2. 启动 AdActivity
                // 非 Activity 上下文启动 Activity 需要 NEW_TASK 标记
                Intent intent = new Intent(context, AdActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 将 broadcastId 放入 Extra，供 AdActivity 识别
                intent.putExtra("broadcastIdentifier", broadcastId);
                context.startActivity(intent);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent]  startActivity Failed: " + e);
                // Rethrown so the outer catch reports the error and finishes the executor; the
                // lifecycle receiver is then never registered.
                throw e;
            }

            // 3. 注册广播，监听 AdActivity 的生命周期事件
            // 注意：这里传入 'this' 作为 Listener。当广播收到消息时，会回调本类的 onCreated/onPause...
            ViewControlApiProvider viewControl = new ViewControlApiProvider();
            if (flowContext != null) {
                flowContext.put("view_control", viewControl);
            }

            // The receiver is keyed by broadcastId, so it is built for the activity launched
            // above, and this component becomes its listener.
            this.lifecycleReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
            lifecycleReceiver.register(lifecycleReceiver, context);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to show ad", e);
            if (flowContext != null) {
                // Two codes are used on failure: the flow gets onShowError with the display-failed
                // code, while the executor is finished with the internal-error code.
                flowContext.componentHolder.dispatchCallback("onShowError", ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_DISPLAY_FAILED, "showAdComponent execute failed to show ad errorInfo:" + e.getMessage()));
            }
            finish(executor, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "showAdComponent execute failed to show ad errorInfo:" + e.getMessage()), flowContext);
        }

    }

    // =========================================================================
    //  AdActivityLifecycleReceiver.Listener Implementation
    // =========================================================================

    @Override
    public final void onCreated() {
        // Runs once AdActivity reports creation; a finishing activity is dropped from the registry
        // so it is not stored in the context.
        try {
            // 尝试获取已被 Activity 注册的关联引用
            Activity activity = AdActivityRegistry.activities.get(broadcastId);

            // 如果 Activity 对象还在，但 isFinishing() 返回 true，说明 Activity 已经在销毁流程中
            if (activity != null && activity.isFinishing()) {
                // 清理失效引用
                AdActivityRegistry.activities.remove(broadcastId);
                activity = null; // 置空引用
            }

            // 1. 将 Activity 引用存入上下文
            if (flowContext != null && activity != null) {
                flowContext.put("activity", activity);
            }

            TrackEventData eventData = new TrackEventData(flowContext, "render_success");
            TrackManager.getInstance().track(eventData);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] success");

            adResponse = (AdResponse) flowContext.get("show_ad");
            // The ad's status is set to 2 before OM SDK setup starts.
            adResponse.setStatus(2);
            // An existing provider is reused; it is published as om_sdk so releaseResources can
            // find and destroy it.
            if (omSdkProvider == null) {
                omSdkProvider = new OMSDKApiProvider();
            }
            if (flowContext != null) {
                flowContext.put("om_sdk", omSdkProvider);
            }
            if (adResponse != null) {
                omSdkProvider.dispatch("init", adResponse, null, null, false, null);
            }

            adType = adResponse.getAdType();

            // With no ad type nothing can be routed, so the component finishes as a success.
            if (flowContext == null || TextUtils.isEmpty(adType)) {
                finish(executor, true, null, flowContext);
                return;
            }

            // Interstitial banners go to template_banner, interstitial video and reward to
            // template_play; neither branch calls finish, so the component stays open while that
            // scene runs.
            if ("interstitial-banner".equals(adType)) {
                if (flowContext.componentHolder != null) {
                    flowContext.componentHolder.executeSceneById("template_banner");
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router--》" + "template_banner");
            } else if ("interstitial-video".equals(adType) || "reward".equals(adType)) {
                if (flowContext.componentHolder != null) {
                    flowContext.componentHolder.executeSceneById("template_play");
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router--》" + "template_play");
            }  else {
                // Any other type finishes successfully without opening a template scene.
                finish(executor, true, null, flowContext);
            }
        } catch (Exception e) {
            // Errors here close the ad screen and finish the executor with 30102.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [ShowAdComponent]  onCreated Failed: ", e));
            // The activity is looked up again because the earlier local is out of scope here; it
            // is closed only if it is not already finishing.
            Activity activity = AdActivityRegistry.activities.get(broadcastId);
            if (activity != null && !activity.isFinishing()) activity.finish();
            finish(executor, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "AdActivity onCreated failed:" + e), flowContext);
        }

    }

    /**
     * Handles banner and native ad format routing: OM SDK set up, then the ad's view scene.
     */
    public final void routeBannerShow(AdResponse adResponse) {
        // No broadcast id or lifecycle receiver is set up on this path, so the activity callbacks
        // below are not wired to these formats, and finish is not called here.
        this.adResponse = adResponse;
        adType = adResponse.getAdType();
        if (omSdkProvider == null) {
            omSdkProvider = new OMSDKApiProvider();
        }
        flowContext.put("om_sdk", omSdkProvider);
        omSdkProvider.dispatch("init", adResponse, null, null, false, null);
        // For example "native-video" maps to native_video, while plain "banner" falls through to
        // banner_view.
        String scene = "banner-video".equals(adType) ? "banner_video" : "native-image".equals(adType) ? "native_image"
                : "native-video".equals(adType) ? "native_video" : "banner_view";
        flowContext.componentHolder.executeSceneById(scene);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] router --> " + scene);
    }

    @Override
    public final void onStarted() {
    }

    @Override
    public final void onPaused() {
          // Start point for the web_duration_stay event in reportWebRecycle.
          pauseStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void onResumed() {
         // Start point for ad_duration_stay in onStopped.
         resumeStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void onStopped() {
        // Duration is now minus the last resume: resumed at 10000 ms and stopped at 25000 ms
        // reports 15000. If onResumed never ran, resumeStartTime is still 0 and the whole elapsed
        // realtime is reported.
        TrackEventData eventData = new TrackEventData(flowContext, "ad_duration_stay").putData("duration", SystemClock.elapsedRealtime() - resumeStartTime);
        TrackManager.getInstance().track(eventData);
    }

    @Override
    public final void onDestroyed() {
        // Order: the flow is told the ad closed, the receiver is unregistered and cleared so a
        // repeated call skips it, then tracking and resource release run; any exception is only
        // logged.
        try {
            if (flowContext != null) {
                flowContext.componentHolder.dispatchCallback("onAdClose", null);
            }

            if (lifecycleReceiver != null) {
                 lifecycleReceiver.unregister(lifecycleReceiver);
                lifecycleReceiver = null;
            }

            reportWebRecycle(flowContext);
            releaseResources(flowContext);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [ShowAdComponent]  onDestroyed Failed: ", e));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
    }

    public final void reportWebRecycle(ComponentContext flowContext) {
        // Web tracking applies only to interstitial-banner; the load type sent is "mraid" or
        // "html", read from the ad response.
        if (!TextUtils.isEmpty(adType) && adType.equals("interstitial-banner")) {
            TrackEventData eventData = new TrackEventData(flowContext, "web_recycle_done");
            TrackManager.getInstance().track(eventData.putData("web_load_type", adResponse.isMraid() ? "mraid" : "html"));
            TrackEventData stayEventData = new TrackEventData(flowContext, "web_duration_stay");
            // Measured from the last pause: paused at 40000 ms and destroyed at 41200 ms gives
            // 1200.
            eventData = stayEventData.putData("web_load_type", adResponse.isMraid() ? "mraid" : "html").putData("duration", SystemClock.elapsedRealtime() - pauseStartTime);
            TrackManager.getInstance().track(eventData);
            }
        ReentrantReadWriteLock lock = SharedLocks.LOCK;
        // This destroy-time event is tracked for every ad type and uses server time rather than
        // elapsed realtime.
        TrackManager.getInstance().track(new TrackEventData(flowContext, "2000151").putData("native_view_destroy_time", TimeManager.INSTANCE.getServerTime()));
    }

    public final void releaseResources(ComponentContext flowContext) {
        //释放om资源
        if (flowContext != null) {
            // Providers are destroyed before their keys are removed below, since the context is
            // the only place they are looked up from.
            OMSDKApiProvider omSdkProvider = (OMSDKApiProvider) flowContext.get("om_sdk");

            if (omSdkProvider != null) {
                omSdkProvider.dispatch("destroy", null, null, flowContext, false, new ApiCallback());
            }
        }
        if (this.flowContext != null) {
            // This lookup uses the field set by execute, not the parameter, while the removals
            // below act on the parameter.
            ViewControlApiProvider viewControlApiProvider = (ViewControlApiProvider) this.flowContext.get("view_control");
            if (viewControlApiProvider != null) {
                viewControlApiProvider.dispatch("destroy", null, null, null, false, null);
            }
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdActivity] onDestroy");

        // After these removals later steps no longer find this ad's activity, ad data or providers
        // in the context.
        if (flowContext != null) {
            flowContext.remove("activity");
            flowContext.remove("show_ad");
            flowContext.remove("current_ad");
            flowContext.remove("default_ad_model");
            flowContext.remove("om_sdk");
            flowContext.remove("view_control");
        }

    }
}
