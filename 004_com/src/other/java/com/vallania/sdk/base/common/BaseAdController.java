/*
 * Base controller for one ad format and unit, shared by the format-specific subclasses. A load
 * passes through loadAd, which either runs the subclass's doLoad on a pool thread or calls it
 * directly, and checkLoadPrerequisites, which reports the first failed precondition through
 * onLoadFailed. Scene callbacks from the flow (shown, closed, error) are forwarded to the public
 * listener, tracked, and may trigger an auto load, which shares the autoLoadCount and
 * lastAutoLoadTime state with AdControlUtil. restoreSession turns a stored AdResponse back into a
 * ready AdSession whose callbacks come back to this controller.
 */
package com.vallania.sdk.base.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.util.AdControlUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.callbacks.AdEventCallback;
import com.vallania.sdk.callbacks.AppLeaveAdCallback;
import com.vallania.sdk.callbacks.VideoAdCallback;
import com.vallania.sdk.flow.ComponentRegistry;
import com.vallania.sdk.flow.SceneListener;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.registry.FlowComponentRegistrar;
import com.vallania.sdk.mobileads.controller.AbstractAdController;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseAdController extends AbstractAdController implements SceneListener {
    public AdEventCallback listener;
    /**
     * Volatile because loads may run on pool threads while the main thread reads it in
     * checkLoadPrerequisites; this class only clears it (in onLoadFailed), so setting it is up to
     * the load path.
     */
    public volatile boolean loading = false;
    public int formatType;
    /**
     * Controls two things in onLoadFailed: whether loading is cleared, and whether the listener
     * gets onAdError at all.
     */
    public boolean isDevCall;

    /**
     * 自动加载计数轨道
     */
    public final AtomicInteger autoLoadCount = new AtomicInteger(0);
    /**
     * 最后一次自动加载的时间戳
     */
    public volatile long lastAutoLoadTime = 0;

    /**
     * Bound to the main looper so onLoadFailed can move onAdError onto the main thread when it
     * fails on a worker thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set from the "source" local extra in trackLoadEvent and kept for later loads, so a load
     * without "source" reports the previous value.
     */
    public volatile String mediation;
    public final AdQueueRecoveryManager eventDispatcher;

    /**
     * Builds the AdQueueRecoveryManager here, passing this controller, so it exists as soon as the
     * subclass constructor finishes.
     */
    public BaseAdController(int formatType,String adUnitId) {
        super(formatType,adUnitId);
        this.eventDispatcher = new AdQueueRecoveryManager(this);
    }

    public abstract void doLoad(String bid, Map<String, Object> localExtras,  boolean isAutoLoad);

    @Override
    public final void initializeSdk() {
        // 如果 SDK 未初始化，在后台注册 Flow
        if (!VallaNiaAds.isSdkInitialized()) {
            // Flow components are registered off the calling thread, and only while the SDK
            // reports itself uninitialized; once initialized this does nothing.
            ExecutorManager.executeLight(BaseAdController::registerFlow, "AdController_Init");

        }
    }

    /**
     * 验证广告加载前提条件
     *
     * <p>检查项：SDK 初始化、AdModel 有效性、防重复加载、广告是否被阻止、黑名单设备检测。
     *
     * @return true 表示前置条件不满足（应中断加载），false 表示可以继续
     */
    public final boolean checkLoadPrerequisites(String bid,boolean tradPlacementIdCheck) {
        // 验证 placementId
        if (tradPlacementIdCheck && TextUtils.isEmpty(bid)) {
            // Each failure is reported with a null component, so onLoadFailed treats it as a
            // manual load: with isDevCall true, the listener gets onAdError and loading is reset.
            // The checks run in a fixed order, and only the first failing one is reported.
            onLoadFailed(null, ComponentError.create(ComponentError.LOAD_FAILED_BID_TOKEN_EMPTY));
            return true;
        }
        if (adModel == null || TextUtils.isEmpty(adModel.getAdUnitId())) {
            onLoadFailed(null, ComponentError.create(ComponentError.LOAD_FAILED_EMPTY_UNIT_ID));
            return true;
        }

        if (!VallaNiaAds.isSdkInitialized()) {
            onLoadFailed(null, ComponentError.create(ComponentError.LOAD_FAILED_SDK_NOT_INITIALIZED));
            return true;
        }
        if (AppSettingHolder.settings.isBlackDevice()) {
            onLoadFailed(null, ComponentError.create(ComponentError.LOAD_FAILED_BLACK_DEVICE));
            return true;
        }
        // Only checks the flag. With isDevCall true, the onLoadFailed call below also sets loading
        // back to false.
        if (loading) {
            onLoadFailed(null, ComponentError.create(ComponentError.LOAD_FAILED_IS_LOADING));
            return true;
        }
        if (AppSettingHolder.settings.isAdBlocked()) {
            onLoadFailed(null, ComponentError.create(ComponentError.LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION));
            return true;
        }
        return false;
    }

    /**
     * <p>如果配置要求在子线程加载，则提交到线程池执行；否则直接在当前线程执行。
     *
     * @param placementId 广告位 ID
     * @param localExtras     本地扩展参数
     * @param isAutoLoad  是否为自动加载
     */
    public final void loadAd(String placementId, Map<String, Object> localExtras, boolean isAutoLoad) {
        VallaniaLog.logDuration(5);
        // Only the value 1 moves doLoad to the component executor. Any other value runs it
        // synchronously on the caller's thread, including the main thread.
        if (AppSettingHolder.settings.applyResponseSettings.asyncLoad == 1) {
            VallaniaLog.logDuration(6);
            ExecutorManager.executeComponent(() -> doLoad(placementId, localExtras, isAutoLoad), "loadAdByConfigThread");
        }else{
            VallaniaLog.logDuration(7);
            doLoad(placementId, localExtras, isAutoLoad);
        }
    }

    public final void trackLoadEvent(Map<String, Object> localExtras) {
        try {
            VallaniaLog.logDuration(8);
            TrackEventData loadEventData = new TrackEventData(null, "load");
            String adUnitId = adModel == null ? "" : adModel.getAdUnitId();
            // 收集额外参数
            if (localExtras != null && localExtras.containsKey("source")) {
                // A non-String "source" value throws ClassCastException here, which the catch
                // below logs, so the load event is not sent.
                mediation = (String) localExtras.get("source");
            }
            // 构建追踪数据
            loadEventData.adUnitId = adUnitId;
            // Sends an empty unit_id when dravivanIds is not set, rather than throwing.
            TrackManager.getInstance().trackEvent(loadEventData.putExtra("unit_id", dravivanIds == null ? "" : dravivanIds.getUnitId())
                    .putExtra("is_dev_call", isDevCall)
                    .putExtra("mediation", mediation));
            VallaniaLog.logDuration(9);
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BaseAdController] trackLoadEvent Failed: " + ex);
        }
    }

    @Override
    public void onFlowStarted() {
        if (listener != null) {
            // The start of a flow is reported to the listener through onAdClick.
            listener.onAdClick(dravivanIds);
        }
    }

    @Override
    public void onFlowCompleted() {
    }

    @Override
    public void onSceneCreated(ComponentContext component) {
    }

    @Override
    public void onSceneShown(ComponentContext component) {
        if (listener != null) {
            listener.onAdShow(dravivanIds);
            TrackManager.getInstance().trackEvent(new TrackEventData(component, "imp_callback"));
            // 更新广告状态为已曝光
            if (component != null) {
                // The shown response is marked with status 2, but only when a listener is set and
                // the context holds a "show_ad" response.
                AdResponse winResponse = (AdResponse) component.get("show_ad");
                if (winResponse != null) {
                    winResponse.setStatus(2);
                }
            }
        }
        try {
            // 决定是否启动自动加载（0：展示时）
            if (AdControlUtil.canStartAutoLoad(component, autoLoadConfig, DravivanConstant.AUTO_LOAD_TRIGGER_SHOW, autoLoadCount, lastAutoLoadTime)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BaseAdController] start autoLoad: onAdShow");
                loadAd(null, null, true);
                lastAutoLoadTime = SystemClock.elapsedRealtime();
            }
            // 追踪广告展示事件
            TrackManager.getInstance().trackEvent(new TrackEventData(component, "imp"));
            // The impression is reported through an API DSL expression that ApiRegistry runs
            // against the component, with results delivered to TrackImpCallback.
            String  tracking_ImpressionSpellContent="@{Tracking.trackAdImpression()}";
            TrackImpCallback impCallback = new TrackImpCallback(component);
            // The expression is a non-empty literal, so this return is taken only if both
            // conditions hold.
            if (component == null && TextUtils.isEmpty(tracking_ImpressionSpellContent)) return;
            // 配置 API 调用
            ApiCallConfig config = new ApiCallConfig(tracking_ImpressionSpellContent, true);
            //DSL返回值回调
            ApiRegistry.INSTANCE.execute(config, component, impCallback);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdShow Failed：" + e);
        }
    }

    @Override
    public void onSceneClosed(ComponentContext component) {
        if (listener != null) {
            listener.onAdClose(dravivanIds);
            TrackManager.getInstance().trackEvent(new TrackEventData(component, "ad_close_callback"));
        }
        // 决定是否启动自动加载（1：关闭时）
        if (AdControlUtil.canStartAutoLoad(component, autoLoadConfig, DravivanConstant.AUTO_LOAD_TRIGGER_CLOSE, autoLoadCount, lastAutoLoadTime)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BaseAdController] start autoLoad: onAdClose");
            loadAd(null, null, true);
            lastAutoLoadTime = SystemClock.elapsedRealtime();
        }
        // 追踪广告视图销毁事件
        TrackEventData closeData = new TrackEventData(component, "2000152");
        // Uses wall-clock time, unlike the elapsedRealtime durations used for load timing.
        TrackManager.getInstance().trackEvent(closeData.putExtra("adview_destroy_time", System.currentTimeMillis()));
    }

    @Override
    public void onSceneError(ComponentContext component, ComponentError error) {
        if (listener != null) {
            // Only VideoAdCallback and AppLeaveAdCallback listeners get onShowError. Other
            // listener types get no call, but show_error_callback is still tracked while any
            // listener is set.
            if (listener instanceof VideoAdCallback) {
                ((VideoAdCallback) listener).onShowError(dravivanIds, error);
            } else if (listener instanceof AppLeaveAdCallback) {
                ((AppLeaveAdCallback) listener).onShowError(dravivanIds, error);
            }
            TrackManager.getInstance().trackEvent(new TrackEventData(component, "show_error_callback").putExtra("error_code", error == null ? 0 : error.getErrorCode()).putExtra("error_msg", error == null ? "" : error.getMessage() + " " + error.getInternalMessage()));
        }
        // Tracked whether or not a listener is set. A null error gives code 0 and an empty
        // message.
        TrackManager.getInstance().trackEvent(new TrackEventData(component, "show_failed").putExtra("error_code", error == null ? 0 : error.getErrorCode()).putExtra("error_msg", error == null ? "" : error.getMessage() + " " + error.getInternalMessage()));
    }

    @Override
    public void onSceneEvent(String eventType, Object eventData) {

    }


    /**
     * Common failure path for precondition checks and for loads that carry a flow context. It may
     * notify the listener, then always tries to track load_failed, and it never throws.
     */
    public final void onLoadFailed(ComponentContext component, ComponentError error) {
        // 重置加载状态
        if (isDevCall) {
            loading = false;
        }
        try {
            AdEventCallback l = listener;
            // A null component counts as a manual load (FALSE). A component without "is_auto_load"
            // gives null, which suppresses the listener call below.
            Boolean is_auto_load = component == null ? Boolean.FALSE : (Boolean) component.get("is_auto_load");
            // The listener hears only about failed manual loads made with isDevCall set. Failed
            // auto loads, such as sessions restored with polling 1, are only tracked.
            if (l != null && isDevCall && is_auto_load != null && !is_auto_load) {
                // When called from a worker thread, the listener is captured in l first, so the
                // posted callback uses the listener that was current at failure time.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // 当前在主线程，直接调用
                    l.onAdError(dravivanIds, error);
                } else {
                    // 当前在子线程，切换到主线程调用
                    mainHandler.post(() -> l.onAdError(dravivanIds, error));
                }
            }
            // 构建追踪数据
            TrackEventData loadFailedData = new TrackEventData(component, "load_failed");
            if (component != null) {
                loadFailedData.sessionId = (String) component.get("adSessionId");
            }
            if (adModel != null) {
                loadFailedData.adUnitId = adModel.getAdUnitId();
            }
            // loadStartTime
            long loadStartTime = component == null || component.get("loadStartTime") == null ? 0 : (Long) component.get("loadStartTime");
            // 记录加载失败事件
            TrackManager.getInstance().trackEvent(loadFailedData.putExtra("error_code", error == null ? 0 : error.getErrorCode())
                    .putExtra("error_msg", error == null ? "" : error.getMessage() + " " + error.getInternalMessage())
                    .putExtra("duration", loadStartTime <= 0 ? 0 : SystemClock.elapsedRealtime() - loadStartTime));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BaseAdController] onAdError Failed: " + e);
        }
    }

    /**
     * 注册 Flow
     */
    public static void registerFlow() {
        // Registers the flow components into the shared ComponentRegistry using the application
        // context, then calls AdFlowConfig.getInstance() so that singleton exists before loads
        // start.
        ComponentRegistry flowManager = ComponentRegistry.getInstance();
        new FlowComponentRegistrar(AppContextHolder.getInstance().getContext()).register(flowManager);
        AdFlowConfig.getInstance();
    }

    /**
     * 追踪广告加载成功
     */
    public static void trackLoadSuccess(AdResponse response, ComponentContext component, String placement) {
        try {
            // 创建追踪数据
            TrackEventData trackData = new TrackEventData(response, component, "load_success");
            // Only cached or in-memory results carry the response id as bidToken. Other placements
            // leave it unchanged.
            if ("cached".equals(placement) || "memory".equals(placement)) {
                trackData.bidToken = response == null ? "" : response.getId();
            }
            // 设置缓存类型
            trackData.placement = placement;
            long loadStartTime = component == null || component.get("loadStartTime") == null ? 0 : (Long) component.get("loadStartTime");
            // 记录追踪事件
            TrackManager.getInstance().trackEvent(trackData.putExtra("campaign_id", response == null ? "" : response.getId())
                    .putExtra("duration", loadStartTime <= 0 ? 0 : SystemClock.elapsedRealtime() - loadStartTime));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BaseAdController] trackLoadSuccess Failed: " + e);
        }
    }

    /**
     * 尝试从 AdResponse 中恢复 AdSession
     *
     * @param response       广告响应对象
     * @param recoveryReason 恢复原因
     * @return AdSession 对象，如果恢复失败返回 null
     */
    public final AdSession restoreSession(AdResponse response, String recoveryReason) {
        // Returns null for a null response or for any exception while building. Callers must
        // handle null.
        if (response == null) {
            return null;
        }
        try {
            AdSession session;
            String sessionId = response.getLoadSessionId();
            // 如果sessionId存在，使用它创建AdSession；否则创建新的sessionId
            if (!TextUtils.isEmpty(sessionId)) {
                session = new AdSession(sessionId, formatType, this);
            } else {
                sessionId = UUID.randomUUID().toString();
                session = new AdSession(sessionId, formatType, this);
            }
            // 创建ComponentContext并注入缓存的AdResponse数据
            ComponentContext component = new ComponentContext();
            component.put("cached_ad_response", response);
            component.put("adSessionId", session.adSessionId);
            // Load timing restarts at restore time, so a later load_success or load_failed
            // duration measures from here, not from the original load.
            component.put("loadStartTime", SystemClock.elapsedRealtime());
            // A polling response is marked as an auto load, which means a later onLoadFailed for
            // it tracks the failure without calling the listener.
            if (response.getPolling() == 1) {
                component.put("is_auto_load", true);
            }
            // 添加恢复标记和元数据
            component.put("load_campaign_status", "finish");
            component.put("recovered_from_database", true);
            component.put("is_hb", response.isHB());
            component.put("recovery_scene", recoveryReason);
            component.put("recovery_time", System.currentTimeMillis());
            component.put("ad_source", "database_recovery");
            // 设置session的上下文和状态
            session.session.flowContext = component;
            session.session.flowContext.listener = session.session;
            session.session.adModel = this.adModel;
            session.session.callbackListener = this;
            session.session.flowState = formatType;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Successfully converted AdResponse to AdSession: " + session.adSessionId);
            return session;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to convert AdResponse to AdSession", e);
            return null;
        }
    }
}
