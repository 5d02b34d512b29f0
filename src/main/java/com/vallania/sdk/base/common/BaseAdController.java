/*
 * Base class for ad controllers that run an ad flow and receive its events through FlowCallback. A
 * load first goes through checkLoadPreconditions. requestLoad then either hands the load to a
 * light thread-pool task or calls the subclass's loadAd on the caller's thread, depending on app
 * settings. Show, click, close and error events are passed to the publisher's AdCallback with ids
 * read from the ComponentContext, and are reported through TrackManager; show and close can also
 * start an auto-load. One loading flag is shared under three field names, and the mute value
 * worked out here is given to recovered sessions and their flows.
 */
package com.vallania.sdk.base.common;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
import static com.vallania.sdk.base.common.logging.VallaniaLog.logDuration;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.callbacks.AdCallback;
import com.vallania.sdk.callbacks.AdCallbackExtra;
import com.vallania.sdk.callbacks.AdErrorCallback;
import com.vallania.sdk.callbacks.AdShowErrorCallback;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.ComponentRegistry;
import com.vallania.sdk.flow.FlowCallback;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.registry.RegistryInitializer;
import com.vallania.sdk.mobileads.controller.AbstractAdController;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply loadAd; every other step of the load and show lifecycle is handled here and
 * reaches callback.
 */
public abstract class BaseAdController extends AbstractAdController implements FlowCallback {
    /**
     * When true, handleAdError delivers load errors to callback and may clear loading, but only
     * for loads whose context is not marked auto-load; trackLoadEvent also reports it as
     * is_dev_call.
     */
    public boolean isDevCall;
    public AdCallback callback;
    /**
     * checkLoadPreconditions rejects a new load while this is set. handleAdError clears it for
     * dev-call, non-auto-load errors other than LOAD_FAILED_IS_LOADING.
     */
    public final AtomicBoolean loading = new AtomicBoolean(false);
    /** the same flag as loading, under the name AdController uses */
    public final AtomicBoolean isLoading = loading;
    /**
     * Same object again, so a set through any of the three names is seen through all of them.
     */
    public final AtomicBoolean loadInProgress = loading;

    /**
     * getMutedValue uses this only when it equals VIDEO_PLAY_MUTE or VIDEO_PLAY_NOT_MUTE;
     * otherwise it falls through to the global and settings values.
     */
    public int muteState = DravivanConstant.VIDEO_PLAY_MUTE_NOT_SET;

    /**
     * Fills the singleton ComponentRegistry using the application context, then calls
     * AdFlowConfig.getInstance() and discards the result; ensureInitialized runs this off the main
     * thread.
     */
    public static void initRegistry() {
        ComponentRegistry registry = ComponentRegistry.getInstance();

        new RegistryInitializer(AppContextHolder.getInstance().getContext()).initialize(registry);

        AdFlowConfig.getInstance();
    }

    /**
     * Passed with lastAutoLoadTime into AdResponseValidator.shouldAutoLoad on every show and
     * close, so the validator decides how often auto-loads may start.
     */
    public final AtomicInteger autoLoadCount = new AtomicInteger(0);
    /**
     * Set to elapsedRealtime right after each auto-load is requested; volatile so a write from one
     * callback thread is seen by the others.
     */
    public volatile long lastAutoLoadTime = 0L;
    // remember mediation
    public volatile String mediation;
    /**
     * Used by handleAdError to post callback.onAdError to the main thread when the error is raised
     * on a worker thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** the same handler as mainHandler, under the name AdController uses */
    public final Handler handler = mainHandler;
    public final FlowListener flowListener = new FlowListener(this);

    public BaseAdController(int adType, String adNetwork) {
        super(adType, adNetwork);
    }

    /**
     * Static so it can run without a controller. For "cached" or "memory" sources the campaign id
     * is also copied into extraInfo. Duration is elapsedRealtime minus the context's
     * loadStartTime, e.g. start 1000 and now 1450 give 450; a missing start gives 0. Any exception
     * is logged and swallowed, so tracking never breaks the load path.
     */
    public static void trackLoadSuccess(AdResponse response, ComponentContext flowContext, String loadSource) {
        try {
            TrackEventData event = new TrackEventData(response, flowContext, "load_success");
            if ("cached".equals(loadSource) || "memory".equals(loadSource)) {
                event.extraInfo = response == null ? "" : response.getId();
            }
            event.unusedTag = loadSource;
            // The instanceof test also covers a missing key, because null is not a Long.
            long startTime = flowContext == null || !(flowContext.get("loadStartTime") instanceof Long) ? 0L : (Long) flowContext.get("loadStartTime");

            TrackManager.getInstance().track(event
                    .putData("campaign_id", response == null ? "" : response.getId())
                    .putData("duration", startTime <= 0L ? 0L : SystemClock.elapsedRealtime() - startTime));
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, VideoLogFormatter.format("    >> [BaseAdController] trackLoadSuccess Failed: ", e));
        }
    }

    @Override
    public final void ensureInitialized() {
        if (!VallaNiaAds.isSdkInitialized()) {
            ThreadPoolManager.executeLight(BaseAdController::initRegistry, "AdController_Init");
        }
    }

    /**
     * Returns the DravivanIds stored by putDravivanIds when present, so the caller shares that
     * object. Otherwise it builds a new, unstored one on each call from the model's unit id, plus
     * the context's biddingRequestId when a context exists (that id may be null if never put).
     */
    public final DravivanIds getDravivanIds(ComponentContext flowContext) {
        if (flowContext != null) {
            Object storedIds = flowContext.get("dravivanIds");
            if (storedIds instanceof DravivanIds) {
                return (DravivanIds) storedIds;
            } else {
                DravivanIds dravivanIds = new DravivanIds();
                dravivanIds.setUnitId(adModel != null ? adModel.getUnitId() : "");
                dravivanIds.setBiddingRequestId((String) flowContext.get("biddingRequestId"));
                return dravivanIds;
            }
        } else {
            DravivanIds defaultDravivanIds = new DravivanIds();
            defaultDravivanIds.setUnitId(adModel != null ? adModel.getUnitId() : "");
            return defaultDravivanIds;
        }
    }

    /**
     * flowContext must be non-null. A null bidding request id is stored as "" in both the context
     * key and the ids object, so getDravivanIds later returns exactly this instance.
     */
    public final void putDravivanIds(ComponentContext flowContext, String biddingRequestId) {
        DravivanIds dravivanIds = new DravivanIds(
                biddingRequestId != null ? biddingRequestId : "",
                false,
                adModel != null ? adModel.getUnitId() : ""
        );
        flowContext.put("biddingRequestId", biddingRequestId != null ? biddingRequestId : "");
        flowContext.put("dravivanIds", dravivanIds);
    }

    /**
     * Returns true when the load must NOT go ahead, after the error has already been sent through
     * handleAdError with a null context. Checks run in order and the first failure decides the
     * code. For example, an empty unitId with checkParam true reports LOAD_FAILED_BID_TOKEN_EMPTY
     * even when the SDK is also uninitialized.
     */
    public boolean checkLoadPreconditions(String unitId, boolean checkParam) {
        if (checkParam && TextUtils.isEmpty(unitId)) {
            handleAdError(null, ComponentError.create(ComponentError.LOAD_FAILED_BID_TOKEN_EMPTY));
            return true;
        }

        if (adModel == null || TextUtils.isEmpty(adModel.getUnitId())) {
            handleAdError(null, ComponentError.create(ComponentError.LOAD_FAILED_EMPTY_UNIT_ID));
            return true;
        }
        if (!VallaNiaAds.isSdkInitialized()) {
            handleAdError(null, ComponentError.create(ComponentError.LOAD_FAILED_SDK_NOT_INITIALIZED));
            return true;
        }
        boolean isBlackIds = SettingsHolder.INSTANCE.isBlackDevice();
        if (isBlackIds) {
            handleAdError(null, ComponentError.create(ComponentError.LOAD_FAILED_BLACK_DEVICE));
            return true;
        }
        // With a null context, handleAdError treats the load as non-auto. Because this code is
        // LOAD_FAILED_IS_LOADING, loading is left set, so the load already running keeps its flag.
        if (loading.get()) {
            handleAdError(null, ComponentError.create(ComponentError.LOAD_FAILED_IS_LOADING));
            return true;
        }

        if (SettingsHolder.INSTANCE.checkRequestFailLimit()) {
            handleAdError(null, ComponentError.create(ComponentError.LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION));
            return true;
        }
        return false;
    }

    /**
     * Forces an app-settings update check under the "adLoad" scene first. If settings say
     * loadThreadPool is 1, the load moves to LoadAdByConfigTask on the light pool with the same
     * arguments; any other value, or no settings response, calls loadAd synchronously on the
     * caller's thread. The logDuration calls only mark numbered timing points.
     */
    public void requestLoad(final String unitId, final Map<String, Object> extraInfo, boolean isAutoLoad) {
        logDuration(5);//跟踪广告加载开始
        SettingsHolder.INSTANCE.checkAppSettingsUpdateForced("adLoad", false);
        if (SettingsHolder.INSTANCE.response != null && SettingsHolder.INSTANCE.response.loadThreadPool == 1) {
            logDuration(6);
            ThreadPoolManager.executeLight(new LoadAdByConfigTask(this, unitId, extraInfo, isAutoLoad), "loadAdByConfigThread");
        } else {
            logDuration(7);
            loadAd(unitId, extraInfo, isAutoLoad);
        }
    }

    /**
     * Implemented by subclasses and reached only through requestLoad, either directly or from the
     * pool task, so it may run on a worker thread.
     */
    public abstract void loadAd(String unitId, Map<String, Object> extraInfo, boolean isAutoLoad);

    /**
     * 跟踪广告加载事件。
     *
     * @param extraInfo 额外信息
     */
    public final void trackLoadEvent(Map<String, Object> extraInfo) {
        try {
            logDuration(8);
            TrackEventData event = new TrackEventData(null, "load");
            String unitId = adModel == null ? "" : adModel.getUnitId();
            if (extraInfo != null && extraInfo.containsKey("source")) {
                mediation = (String) extraInfo.get("source");
            }
            event.adUnitId = unitId;
            TrackManager.getInstance().track(event.putData("unit_id", unitId)
                    .putData("is_dev_call", Boolean.valueOf(isDevCall))
                    .putData("mediation", mediation));
            logDuration(9);
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, VideoLogFormatter.format("    >> [BaseAdController] trackLoadEvent Failed: ", e));
        }
    }

    public void setMuteState(int muteState) {
        this.muteState = muteState;
    }

    /**
     * Priority is explicit muteState, then VideoMuteConfig.globalMuted, then settings. A
     * fullScreenVideoMute of 1 gives 0, the same value parseMutedFromExtra stores for muted;
     * anything else gives 1. For example, with the state unset, no global value and no settings
     * response, 0 != 1, so the result is 1.
     */
    public int getMutedValue() {
        if (muteState == DravivanConstant.VIDEO_PLAY_MUTE || muteState == DravivanConstant.VIDEO_PLAY_NOT_MUTE) return muteState;
        Boolean m = VideoMuteConfig.globalMuted;
        if (m != null) {
            return m ? DravivanConstant.VIDEO_PLAY_MUTE : DravivanConstant.VIDEO_PLAY_NOT_MUTE;
        }
        AppSettingManager settings = SettingsHolder.INSTANCE;
        return (settings.response == null ? 0 : settings.response.fullScreenVideoMute) == 1 ? 0 : 1;
    }

    /**
     * @param extra extra info, may contain "is_muted": true|false
     */
    public final void parseMutedFromExtra(Map<String, Object> extra) {
        try {
            Boolean m = null;
            if (extra != null) {
                Object v = extra.get("is_muted");
                if (v instanceof Boolean) {
                    m = (Boolean) v;
                } else if (v instanceof String) {
                    String s = ((String) v).trim();
                    if ("true".equalsIgnoreCase(s)) m = true;
                    else if ("false".equalsIgnoreCase(s)) m = false;
                }
                if (m == null && v != null) {
                    VallaniaLog.log(CUSTOM, "    >> [VideoMuteConfig] ignore illegal is_muted = " + v);
                }
            }

            if (m != null) setMuteState(m ? 0 : 1);

        } catch (Throwable t) {
            VallaniaLog.log(CUSTOM, ErrorMessageFormatter.format("    >> [VideoMuteConfig] parseMutedFromExtra Failed: ", t));
        }
    }

    @Override
    public void onAdClick(ComponentContext flowContext) {
        if (callback != null) {
            callback.onAdClick(getDravivanIds(flowContext));
        }
    }

    @Override
    public void onAdShowStart(ComponentContext flowContext) {
        if (callback != null) {
            callback.onAdShow(getDravivanIds(flowContext));
            TrackManager.getInstance().track(new TrackEventData(flowContext, "imp_callback"));

            if (flowContext != null) {
                AdResponse cachedAdResponse = (AdResponse) flowContext.get("show_ad");
                if (cachedAdResponse != null) {
                    cachedAdResponse.setStatus(2);
                }
            }
        }
        try {
            String biddingRequestId = flowContext == null ? null : (String) flowContext.get("biddingRequestId");
            boolean shouldAutoLoad = AdResponseValidator.shouldAutoLoad(
                    flowContext, biddingRequestId, DravivanConstant.AUTO_LOAD_TRIGGER_SHOW, autoLoadCount, lastAutoLoadTime);

            if (shouldAutoLoad) {
                VallaniaLog.log(CUSTOM, "    >> [BaseAdController] start autoLoad: onAdShow");

                // Null unitId and extras mark this as an auto-load request; it goes through the
                // same thread choice as a publisher load.
                requestLoad(null, null, true);
                lastAutoLoadTime = SystemClock.elapsedRealtime();
            }

            TrackManager.getInstance()
                    .track(new TrackEventData(flowContext, "imp")
                            .putExtraData("ire", ExtendHelper.getImpressionIreValue(flowContext)));

            TrackingApiProvider.callTrackingMethod(flowContext, "trackAdImpression");
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, VideoLogFormatter.format("AdShow Failed：", e));
        }
    }

    @Override
    public void onAdClosed(ComponentContext flowContext) {
        if (callback != null) {
            callback.onAdClose(getDravivanIds(flowContext));
            TrackManager.getInstance().track(new TrackEventData(flowContext, "ad_close_callback"));
        }

        String biddingRequestId = flowContext == null ? null : (String) flowContext.get("biddingRequestId");
        boolean shouldAutoLoad = AdResponseValidator.shouldAutoLoad(
                flowContext, biddingRequestId, DravivanConstant.AUTO_LOAD_TRIGGER_CLOSE, autoLoadCount, lastAutoLoadTime);

        if (shouldAutoLoad) {
            VallaniaLog.log(CUSTOM, "    >> [BaseAdController] start autoLoad: onAdClose");
            requestLoad(null, null, true);
            lastAutoLoadTime = SystemClock.elapsedRealtime();
        }
        // Reports wall-clock time rather than elapsedRealtime, so this value is an absolute
        // timestamp, not a duration.
        TrackManager.getInstance()
                .track(new TrackEventData(flowContext, "2000152")
                        .putData("adview_destroy_time", Long.valueOf(System.currentTimeMillis())));
    }

    @Override
    public void onAdError(ComponentContext flowContext, ComponentError errorInfo) {

        if (callback != null) {
            DravivanIds dravivanIds = getDravivanIds(flowContext);
            if (callback instanceof AdShowErrorCallback) {
                ((AdShowErrorCallback) callback).onShowError(dravivanIds, errorInfo);
            } else if (callback instanceof AdErrorCallback) {
                ((AdErrorCallback) callback).onShowError(dravivanIds, errorInfo);
            } else if (callback instanceof AdCallbackExtra) {
                ((AdCallbackExtra) callback).onShowError(dravivanIds, errorInfo);
            }
            TrackManager.getInstance()
                    .track(new TrackEventData(flowContext, "show_error_callback")
                            .putData("error_code", errorInfo == null ? 0 : errorInfo.getErrorCode())
                            .putData("error_msg", errorInfo == null ? ""
                                    : errorInfo.getMessage() + " " + errorInfo.getInternalMessage()));
        }

        TrackEventData eventData = new TrackEventData(flowContext, "show_failed")
                .putData("error_code", errorInfo == null ? 0 : errorInfo.getErrorCode())
                .putData("error_msg", errorInfo == null ? "" : errorInfo.getMessage() + " " + errorInfo.getInternalMessage());
        TrackManager.getInstance().track(eventData);
    }

    /**
     * 分发广告加载失败的错误信息，并上报加载失败事件。
     *
     * @param flowContext 广告流程上下文
     * @param errorInfo   错误信息
     */
    public final void handleAdError(ComponentContext flowContext, ComponentError errorInfo) {
        {
            try {
                onShowCancel(flowContext);
            } catch (Exception e) {
                VallaniaLog.log(CUSTOM, VideoLogFormatter.format("    >> [BaseAdController] onAdErrorBeforeCallback Failed: ", e));
            }
        }
        try {
            AdCallback cb = callback;
            DravivanIds dravivanIds = getDravivanIds(flowContext);
            Boolean isAutoLoad = flowContext == null ? Boolean.FALSE : (Boolean) flowContext.get("is_auto_load");

            if (isDevCall && isAutoLoad != null && (!isAutoLoad
                    && errorInfo.getErrorCode() != ComponentError.LOAD_FAILED_IS_LOADING)) {
                loading.set(false);
            }

            if (cb != null && (isDevCall && isAutoLoad != null && !isAutoLoad)) {
                // Runs inline on the main thread and is posted otherwise, so publishers always
                // receive onAdError on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    cb.onAdError(dravivanIds, errorInfo);
                } else {
                    mainHandler.post(() -> cb.onAdError(dravivanIds, errorInfo));
                }
            }

            TrackEventData eventData = new TrackEventData(flowContext, "load_failed");
            if (flowContext != null) {
                eventData.adSessionId = (String) flowContext.get("adSessionId");
            }
            if (adModel != null) {
                eventData.adUnitId = adModel.getUnitId();
            }
            if (!TextUtils.isEmpty(mediation)) {
                eventData.mediation = mediation;
            }
            // Same duration rule as trackLoadSuccess: a missing or non-Long loadStartTime reports
            // 0.
            long startTime = flowContext == null || !(flowContext.get("loadStartTime") instanceof Long) ? 0L :
                    (Long) flowContext.get("loadStartTime");

            TrackManager.getInstance().track(eventData
                    .putData("error_code", errorInfo == null ? 0 : errorInfo.getErrorCode())
                    .putData("error_msg", errorInfo == null ? "" : errorInfo.getMessage() + " " + errorInfo.getInternalMessage())
                    .putData("duration", Long.valueOf(startTime <= 0L ? 0L : SystemClock.elapsedRealtime() - startTime)));
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, VideoLogFormatter.format("    >> [BaseAdController] onAdError Failed: ", e));
        }
    }

    /**
     * Hook called first by handleAdError; empty here, so subclasses override it to undo any
     * show-side state before the error is delivered.
     */
    public void onShowCancel(ComponentContext flowContext) {
    }

    @Override
    public void onAdSkip(ComponentContext flowContext) {
    }

    @Override
    public void onEndCardShow(ComponentContext flowContext) {
    }

    @Override
    public void onCustomEvent(String eventType, Object eventData) {
    }

    /**
     * 从 AdResponse 创建具有完整管道功能的 AdSession 实例
     * 用于从数据库恢复的广告重新创建完整的管道状态
     *
     * @param cachedAdResponse 从数据库或缓存加载的AdResponse
     * @param creationReason   创建原因描述，用于调试和日志
     * @return 创建的AdSession实例，失败时返回null
     */
    public final AdSession recoverAdSession(
            AdResponse cachedAdResponse,
            String creationReason) {

        if (cachedAdResponse == null) {
            return null;
        }
        try {
            String loadSessionId = cachedAdResponse.getLoadSessionId();
            AdSession recreatedSession = !TextUtils.isEmpty(loadSessionId)
                    ? new AdSession(loadSessionId, getMutedValue(), this)
                    : new AdSession(UUID.randomUUID().toString(), getMutedValue(), this);

            ComponentContext flowContext = new ComponentContext();
            flowContext.put("cached_ad_response", cachedAdResponse);
            flowContext.put("adSessionId", recreatedSession.sessionId);
            flowContext.put("loadStartTime", Long.valueOf(SystemClock.elapsedRealtime()));

            // Only polling 1 sets the flag. Otherwise "is_auto_load" stays absent, and
            // handleAdError then neither calls the callback nor clears loading for this session.
            if (cachedAdResponse.getPolling() == 1) {
                flowContext.put("is_auto_load", Boolean.TRUE);
            }
            flowContext.put("load_campaign_status", "finish");
            flowContext.put("recovered_from_database", Boolean.TRUE);
            flowContext.put("is_hb", Integer.valueOf(cachedAdResponse.isHB()));
            flowContext.put("recovery_scene", creationReason);
            flowContext.put("recovery_time", Long.valueOf(System.currentTimeMillis()));
            flowContext.put("ad_source", "database_recovery");

            String biddingRequestId = "";
            // An empty bidding request id is stored first; setCache then changes the stored
            // object, which getDravivanIds returns later, so every callback for this session sees
            // cache set.
            putDravivanIds(flowContext, biddingRequestId);
            Object obj = flowContext.get("dravivanIds");
            if (obj instanceof DravivanIds) {
                DravivanIds dravivanIds = (DravivanIds) obj;
                dravivanIds.setCache(true);
            }

            // Flow and context point at each other, and flowCallback is this controller, so the
            // recovered flow's events return to the methods above; flowState takes the current
            // mute value.
            AdFlowManager flow = recreatedSession.flow;
            flow.flowContext = flowContext;
            flowContext.componentHolder = flow;
            flow.adModel = adModel;
            flow.flowCallback = this;
            flow.flowState = getMutedValue();

            VallaniaLog.log(CUSTOM, "Successfully converted AdResponse to AdSession: " + recreatedSession.sessionId);
            return recreatedSession;

        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "Failed to convert AdResponse to AdSession", e);
            return null;
        }
    }

    // the same members under the names AdController uses
    public static void trackAdComplete(AdResponse response, ComponentContext flowContext, String loadSource) {
        trackLoadSuccess(response, flowContext, loadSource);
    }

    public final DravivanIds getIds(ComponentContext flowContext) {
        return getDravivanIds(flowContext);
    }

    public final void putRequestId(ComponentContext flowContext, String biddingRequestId) {
        putDravivanIds(flowContext, biddingRequestId);
    }

    public final void onLoadError(ComponentContext flowContext, ComponentError errorInfo) {
        handleAdError(flowContext, errorInfo);
    }

    public final void notifyLoadError(ComponentContext flowContext, ComponentError errorInfo) {
        handleAdError(flowContext, errorInfo);
    }

    public final void applyExtras(Map<String, Object> extra) {
        parseMutedFromExtra(extra);
    }

    /**
     * Returns the mute value, the same number recoverAdSession writes into flowState.
     */
    public int getFlowIndex() {
        return getMutedValue();
    }

    public final void prepareLoad(Map<String, Object> extraInfo) {
        trackLoadEvent(extraInfo);
    }

    /**
     * Returns checkLoadPreconditions unchanged, so true means a precondition failed and an error
     * was already reported, not that an ad is ready.
     */
    public boolean isReadyAny(String unitId, boolean checkParam) {
        return checkLoadPreconditions(unitId, checkParam);
    }

    public void startLoad(String unitId, Map<String, Object> extraInfo, boolean isAutoLoad) {
        requestLoad(unitId, extraInfo, isAutoLoad);
    }

    /**
     * Same inverted result: true means the load was rejected and the error has already been sent.
     */
    public boolean tryLoadFromCache(String unitId, boolean checkParam) {
        return checkLoadPreconditions(unitId, checkParam);
    }

    public void loadBid(String unitId, Map<String, Object> extraInfo, boolean isAutoLoad) {
        requestLoad(unitId, extraInfo, isAutoLoad);
    }

    public final void applyAdm(ComponentContext flowContext, String biddingRequestId) {
        putDravivanIds(flowContext, biddingRequestId);
    }

    /**
     * true again means rejected; the error callback and load_failed tracking have already run.
     */
    public boolean shouldSkipLoad(String unitId, boolean checkParam) {
        return checkLoadPreconditions(unitId, checkParam);
    }

    public final void setLocalExtras(Map<String, Object> extra) {
        parseMutedFromExtra(extra);
    }

    /** a new flow index (the mute state the flows of this controller run with) */
    public void updateFlowIndex(int index) {
        // Only values equal to VIDEO_PLAY_MUTE or VIDEO_PLAY_NOT_MUTE take effect in
        // getMutedValue; other values fall back to the global and settings mute.
        setMuteState(index);
    }

    /**
     * Goes to the show-error path onAdError, unlike onLoadError and notifyLoadError, which go to
     * handleAdError.
     */
    public final void onError(ComponentContext flowContext, ComponentError errorInfo) {
        onAdError(flowContext, errorInfo);
    }
}
