/*
 * Base ad controller that screens load requests, builds flow contexts carrying mediation and id
 * objects, and reports load, show and close outcomes to the developer listener and the tracker.
 * loadAd keeps a filtered snapshot of the developer's extras and then hands off to the subclass's
 * doLoad, either inline or on a background task depending on the loadAsync setting. The loading
 * flag, callback, devCall, mediation and loadExtra fields are shared between the load path and the
 * error, show and close callbacks. onShow and onClose may start an auto-load, which reuses that
 * snapshot. notifyLoadError, the tracking helpers and onClose catch and log their own exceptions
 * instead of propagating them.
 */
package com.vallania.sdk.base.common;

import static com.vallania.sdk.base.common.logging.VallaniaLog.log;
import static com.vallania.sdk.base.common.logging.VallaniaLog.logDuration;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.AdControllerUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.callbacks.AdListener;
import com.vallania.sdk.callbacks.InterstitialAdListener;
import com.vallania.sdk.callbacks.NativeAdListener;
import com.vallania.sdk.callbacks.RewardedAdListener;
import com.vallania.sdk.flow.FlowEventListener;
import com.vallania.sdk.flow.FlowManager;
import com.vallania.sdk.flow.FlowSession;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.registry.ComponentRegistry;
import com.vallania.sdk.mobileads.controller.AbstractAdController;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基础广告控制器，封装初始化、加载与回调。
 */
public abstract class BaseAdController extends AbstractAdController implements FlowEventListener {

    public BaseAdController(int adModel, String adModelName) {
        super(adModel, adModelName);
    }

    /**
     * 初始化，如果已经初始化则不需要也不会再初始化
     */
    @Override
    public final void initialize() {
        // initialize returns right away: initFlow runs later on an executor thread, and no flag is
        // set here. Readiness comes only from VallaNiaAds.isSdkInitialized.
        if (!VallaNiaAds.isSdkInitialized()) {
            //子线程
            TaskExecutor.submit(BaseAdController::initFlow, "AdController_Init");
        }
    }

    public static void initFlow() {
        FlowManager helper = FlowManager.getInstance();
        new ComponentRegistry(AppContextHolder.getInstance().getApplicationContext())
                .register(helper);
        // Called for its effect only; the returned instance is not kept.
        AdFlowConfig.getInstance();
    }

    /**
     * 加载中标记，防止重复加载
     */
    public final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * 广告回调
     */
    public AdListener callback;

    /**
     * onShow and onClose read the listener through this getter, so an override changes who
     * receives those callbacks.
     */
    public AdListener getCallback() {
        return callback;
    }

    /**
     * 是否开发者调用
     */
    public boolean devCall;

    /**
     * 广告素材播放音频状态：0：静音/1：非静音
     */
    public int soundState = -1;

    /**
     * 对外提供设置声音方法
     *
     * @param soundState 0:静音，1非静音
     */
    public void setSoundState(int soundState) {
        this.soundState = soundState;
    }

    /**
     * 对外提供根据当前控制器获取设置声音方法
     */
    public int resolveSoundState() {
        // Resolution order: a controller value of 0 or 1, then the global VideoMuteConfig.isMuted,
        // then the config's muteDefault, then sound on. The default -1, or any other value, counts
        // as unset. Example: soundState -1, isMuted null, config present with muteDefault 1 gives
        // 0 (muted).
        if (soundState == 0 || soundState == 1) {
            return soundState;
        }
        Boolean isMuted = VideoMuteConfig.isMuted;
        if (isMuted != null) {
            return isMuted ? 0 : 1;
        }
        // muteDefault=1（静音策略）时：未设置 isMuted → resolve=0（静音）
        AdSettings settings = SettingsHolder.instance;
        // A missing config is treated as muteDefault 0, which ends in the sound-on result 1.
        int muteDefault = settings.config == null ? 0 : settings.config.muteDefault;
        if (muteDefault == 1) {
            return 0;
        }
        //默认开启声音
        return 1;
    }

    /**
     * 从 loadExtra 的 is_muted 解析静音设置并应用
     */
    public final void applyMutedFromExtra(Map extra) {
        // Only a Boolean or a case-insensitive "true"/"false" with surrounding spaces trimmed is
        // accepted, so " TRUE " counts as muted. A null map, an absent key or an unparsable value
        // leaves soundState unchanged.
        Boolean muted = null;
        if (extra != null) {
            try {
                Object value = extra.get("is_muted");
                if (value instanceof Boolean) {
                    muted = (Boolean) value;
                } else {
                    if (value instanceof String) {
                        String text = ((String) value).trim();
                        if ("true".equalsIgnoreCase(text)) {
                            muted = Boolean.TRUE;
                        } else if ("false".equalsIgnoreCase(text)) {
                            muted = Boolean.FALSE;
                        }
                    }
                    // An absent key gives a null value and is not logged; only present but
                    // unusable values are.
                    if (muted == null && value != null) {
                        log(AdLogEvent.CUSTOM, "    >> [VideoMuteConfig] ignore illegal is_muted = " + value);
                    }
                }
            } catch (Throwable th) {
                log(AdLogEvent.CUSTOM, LogFormatter.format("    >> [VideoMuteConfig] parseMutedFromExtra Failed: ", th));
                muted = null;
            }
        }
        if (muted != null) {
            // Inverts into the 0-muted / 1-sound convention: muted true stores 0, false stores 1.
            setSoundState(!muted.booleanValue() ? 1 : 0);
        }
    }

    /**
     * Both values are passed to AdControllerUtil.isCanStartAutoLoad by onShow and onClose. Those
     * two methods stamp lastAutoLoadTime with elapsedRealtime after starting an auto-load; this
     * class never changes the counter.
     */
    public final AtomicInteger autoLoadCounter = new AtomicInteger(0);
    public volatile long lastAutoLoadTime = 0L;

    /**
     * 当前 mediation 来源
     */
    public volatile String mediation;

    /**
     * 自动缓存复用的 loadExtra 快照
     */
    public volatile HashMap loadExtra;

    /**
     * 主线程 Handler，异步回调时切回主线程
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Built during field initialization, so the helper receives this controller before any
     * subclass constructor body has run.
     */
    public final AdControllerHelper helper = new AdControllerHelper(this);

    /**
     * 检查是否可以加载；若不能加载，将回调错误并返回 true。
     *
     * @param unitId   调用方传入的广告位 id
     * @param isDevCal 是否为开发者调用（非自动加载）
     * @return true 表示不可加载并已回调错误，false 表示可继续加载
     */
    public boolean canLoad(String unitId, boolean isDevCal) {

        // The return value is inverted: true means blocked. The checks run in order and the first
        // failure reports a single error. For example, a developer call with an empty unitId
        // reports BID_TOKEN_EMPTY even if the SDK is also uninitialized. Each failure passes a
        // null context, so notifyLoadError treats it as a developer load.
        if (isDevCal && TextUtils.isEmpty(unitId)) {
            notifyLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_BID_TOKEN_EMPTY));
            return true;
        }
        // This checks the configured adUnit's id, not the unitId argument, so an auto-load passing
        // null still gets through when adUnit is set.
        if (adUnit == null || TextUtils.isEmpty(adUnit.getUnitId())) {
            notifyLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_EMPTY_UNIT_ID));
            return true;
        }
        if (!VallaNiaAds.isSdkInitialized()) {
            notifyLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_SDK_NOT_INITIALIZED));
            return true;
        }
        if (SettingsHolder.instance.isLoadLocked()) {
            notifyLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_BLACK_DEVICE));
            return true;
        }
        if (loading.get()) {
            notifyLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_IS_LOADING));
            return true;
        }
        if (SettingsHolder.instance.isLoadRestricted()) {
            notifyLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION));
            return true;
        }
        return false;
    }

    /**
     * 构建 DravivanIds
     */
    public final DravivanIds buildIds(@Nullable FlowContext ctx) {
        // An ids object already stored by putIds is returned as-is, so later changes to it, such
        // as the creative id in onShow, also show up in the context. Otherwise a fresh object is
        // built, and its bidding id may be null.
        if (ctx != null) {
            Object idsObj = ctx.get("dravivanIds");
            if (idsObj instanceof DravivanIds) {
                return (DravivanIds) idsObj;
            }
            DravivanIds ids = new DravivanIds();
            ids.setUnitId(adUnit != null ? adUnit.getUnitId() : "");
            ids.setBiddingRequestId((String) ctx.get("biddingRequestId"));
            return ids;
        }
        DravivanIds ids = new DravivanIds();
        ids.setUnitId(adUnit != null ? adUnit.getUnitId() : "");
        return ids;
    }

    /**
     * 创建 Context 并注入基础字段（mediation、adUnit）。
     */
    public final FlowContext createContext(@Nullable String preferredMediation) {
        FlowContext ctx = new FlowContext();
        // A non-empty argument wins over the field. If both are empty, no "mediation" key is
        // written.
        String useMediation = TextUtils.isEmpty(preferredMediation) ? mediation : preferredMediation;
        if (!TextUtils.isEmpty(useMediation)) {
            ctx.put("mediation", useMediation);
        }
        if (adUnit != null) {
            ctx.put("default_ad_model", adUnit);
        }
        return ctx;
    }

    /**
     * 将 biddingRequestId 与构建好的 DravivanIds 放入 Context。
     */
    public final void putIds(FlowContext ctx, @Nullable String biddingRequestId) {
        // Always overwrites the stored ids, so a later buildIds on this context returns this new
        // object. A null bidding id becomes "" and a missing adUnit gives an empty unit id.
        String unId = adUnit != null ? adUnit.getUnitId() : "";
        String id = biddingRequestId != null ? biddingRequestId : "";
        ctx.put("biddingRequestId", id);
        ctx.put("dravivanIds", new DravivanIds(id, false, unId));
    }

    /**
     * 将数据库恢复的 AdResponse 转换为 AdSession
     */
    @Nullable
    public final AdSession restoreSession(@Nullable AdResponse adResponse, @Nullable String recoveryScene) {
        // A stored load session id is reused so that tracking continues under the original
        // session; otherwise a random UUID is used. loadStartTime is set to now, so later
        // durations count from recovery, not from the original load.
        if (adResponse == null) {
            return null;
        }
        try {
            String loadSessionId = adResponse.getLoadSessionId();
            AdSession session;
            if (!TextUtils.isEmpty(loadSessionId)) {
                session = new AdSession(loadSessionId, resolveSoundState(), this);
            } else {
                int sound = resolveSoundState();
                session = new AdSession(UUID.randomUUID().toString(), sound, this);
            }
            FlowContext ctx = new FlowContext();
            ctx.put("cached_ad_response", adResponse);
            ctx.put("adSessionId", session.id);
            ctx.put("loadStartTime", Long.valueOf(SystemClock.elapsedRealtime()));
            // A polled response is marked as auto-load, which stops notifyLoadError from calling
            // the developer listener or clearing the loading flag for this context.
            if (adResponse.getPolling() == 1) {
                ctx.put("is_auto_load", Boolean.TRUE);
            }
            ctx.put("load_campaign_status", "finish");
            ctx.put("recovered_from_database", Boolean.TRUE);
            ctx.put("is_hb", Integer.valueOf(adResponse.isHB()));
            ctx.put("recovery_scene", recoveryScene);
            ctx.put("recovery_time", Long.valueOf(System.currentTimeMillis()));
            ctx.put("ad_source", "database_recovery");
            putIds(ctx, "");
            // Reads back the object putIds just stored so it can be flagged as cached in place.
            Object idsObj = ctx.get("dravivanIds");
            if (idsObj instanceof DravivanIds) {
                ((DravivanIds) idsObj).setCache(true);
            }
            // Links session and context both ways, so code holding either one can reach the other,
            // the unit, this controller and the sound state.
            FlowSession flowSession = session.flowSession;
            flowSession.context = ctx;
            ctx.session = flowSession;
            flowSession.adUnit = adUnit;
            flowSession.controller = this;
            flowSession.soundState = resolveSoundState();
            log(AdLogEvent.CUSTOM, "Successfully converted AdResponse to AdSession: " + session.id);
            return session;
        } catch (Exception e) {
            log(AdLogEvent.CUSTOM, "Failed to convert AdResponse to AdSession", e);
            return null;
        }
    }

    /**
     * 错误回调前的扩展点，默认无操作
     */
    public void onBeforeError(@Nullable FlowContext ctx) {
    }

    /**
     * 加载错误回调与上报。
     */
    public final void notifyLoadError(@Nullable FlowContext ctx, ComponentError error) {
        // The hook has its own try, so a failing subclass hook does not prevent the callback and
        // the tracking below.
        try {
            onBeforeError(ctx);
        } catch (Exception e) {
            log(AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BaseAdController] onAdErrorBeforeCallback Failed: ", e));
        }
        try {
            AdListener finalCallback = callback;
            DravivanIds ids = buildIds(ctx);
            // A null context counts as a developer load (FALSE). A context without "is_auto_load",
            // such as one from createContext, yields null, which skips both the flag reset and the
            // developer callback.
            Boolean isAutoLoad = ctx == null ? Boolean.FALSE : (Boolean) ctx.get("is_auto_load");
            // IS_LOADING is excluded because that error means another load still holds the flag;
            // clearing it would let a further request through while that load runs.
            if (devCall && isAutoLoad != null && !isAutoLoad && error.getErrorCode() != ComponentError.LOAD_FAILED_IS_LOADING) {
                loading.set(false);
            }
            if (finalCallback != null && devCall && isAutoLoad != null && !isAutoLoad) {
                // On the main thread the listener is called directly. Otherwise it is posted and
                // runs after this method, including its tracking, has returned.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    finalCallback.onAdError(ids, error);
                } else {
                    mainHandler.post(() -> finalCallback.onAdError(ids, error));
                }
            }
            // The response is taken out of the context, so later reads of this context no longer
            // find it.
            AdResponse adResponse = null;
            if (ctx != null) {
                adResponse = (AdResponse) ctx.get("adResponse");
                ctx.remove("adResponse");
            }
            TrackEvent event = new TrackEvent(adResponse, ctx, "load_failed");
            event.withError(error);
            if (ctx != null) event.sessionId = (String) ctx.get("adSessionId");
            if (adUnit != null) event.unitId = adUnit.getUnitId();
            if (!TextUtils.isEmpty(mediation)) event.mediation = mediation;
            // A missing or zero start time reports duration 0. Example: start 1000 and now 1500
            // elapsed ms reports 500. The error message joins message and internal message with a
            // space, and Java renders a null part as "null".
            long loadStart = ctx == null || ctx.get("loadStartTime") == null ? 0 : (Long) ctx.get("loadStartTime");
            TrackManager.getInstance().trackMetric(event
                    .addParam("error_code", error == null ? 0 : error.getErrorCode())
                    .addParam("error_msg", error == null ? "" : error.getMessage() + " " + error.getInternalMessage())
                    .addParam("duration", loadStart <= 0 ? 0L : SystemClock.elapsedRealtime() - loadStart));
        } catch (Exception e) {
            log(AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BaseAdController] onAdError Failed: ", e));
        }
    }

    /**
     * 埋点：加载成功。
     */
    public static void trackLoadSuccess(AdResponse adResponse, @Nullable FlowContext ctx, String source) {
        try {
            TrackEvent event = new TrackEvent(adResponse, ctx, "load_success");
            // Only cached or memory sources also set campaignId on the event; the campaign_id
            // parameter is added for every source.
            if ("cached".equals(source) || "memory".equals(source)) {
                event.campaignId = adResponse == null ? "" : adResponse.getId();
            }
            event.source = source;
            long loadStart = ctx == null || ctx.get("loadStartTime") == null ? 0 : (Long) ctx.get("loadStartTime");
            TrackManager.getInstance().trackMetric(event
                    .addParam("campaign_id", adResponse == null ? "" : adResponse.getId())
                    .addParam("duration", loadStart <= 0 ? 0L : SystemClock.elapsedRealtime() - loadStart));
        } catch (Exception e) {
            log(AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BaseAdController] trackLoadSuccess Failed: ", e));
        }
    }

    /**
     * 埋点：加载请求。
     */
    public final void trackLoadEvent(Map params) {
        try {
            logDuration(8);
            TrackEvent event = new TrackEvent(null, "load");
            String unitId = adUnit == null ? "" : adUnit.getUnitId();
            // This changes the mediation field, which later feeds createContext, load-failure
            // events and the auto-load "source" default. A "source" key mapped to null clears it.
            if (params != null && params.containsKey("source")) {
                mediation = (String) params.get("source");
            }
            event.unitId = unitId;
            TrackManager.getInstance().trackMetric(event
                    .addParam("unit_id", unitId)
                    .addParam("is_dev_call", Boolean.valueOf(devCall))
                    .addParam("mediation", mediation));
            logDuration(9);
        } catch (Exception e) {
            log(AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BaseAdController] trackLoadEvent Failed: ", e));
        }
    }

    /**
     * 加载广告；开发者调用时保存 loadExtra 快照，自动加载时复用该快照。
     */
    public void loadAd(@Nullable String unitId, Map params, boolean isAutoLoad) {
        logDuration(5);
        // A developer load replaces the snapshot, keeping only String, Number and Boolean values
        // with non-null keys. Example: {"is_muted":"true","view":v} is kept as
        // {"is_muted":"true"}. If copying throws, say on a non-String key, loadExtra stays null.
        // The uncopied params still go on to doLoad.
        if (!isAutoLoad) {
            loadExtra = null;
            if (params != null && !params.isEmpty()) {
                try {
                    HashMap copied = new HashMap();
                    Iterator it = params.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        String key = (String) entry.getKey();
                        Object val = entry.getValue();
                        if (key == null) continue;
                        if (val instanceof String || val instanceof Number || val instanceof Boolean) {
                            copied.put(key, val);
                        }
                    }
                    // An empty copy is stored as null, so auto-loads treat it as having no
                    // snapshot.
                    loadExtra = copied.isEmpty() ? null : copied;
                } catch (Throwable th) {
                    log(AdLogEvent.CUSTOM, LogFormatter.format("    >> [BaseAdController] copyLoadExtra Failed: ", th));
                }
            }
        }

        // An auto-load merges the snapshot first and then params, so params win on shared keys.
        // "source" is filled from mediation only when absent; for example, snapshot source "a" and
        // mediation "b" keep "a". An empty result becomes null.
        if (isAutoLoad) {
            HashMap auto = new HashMap();
            Map snapshot = loadExtra;
            if (snapshot != null && !snapshot.isEmpty()) {
                auto.putAll(snapshot);
            }
            if (params != null && !params.isEmpty()) {
                try {
                    auto.putAll(params);
                } catch (Throwable th) {
                    log(AdLogEvent.CUSTOM, LogFormatter.format("    >> [BaseAdController] buildAutoLoadExtra Failed: ", th));
                }
            }
            if (!TextUtils.isEmpty(mediation) && !auto.containsKey("source")) {
                auto.put("source", mediation);
            }
            params = auto.isEmpty() ? null : auto;
        }
        SettingsHolder.instance.setFlag("adLoad", false);
        // With loadAsync 1, doLoad runs on an executor thread through LoadAdTask; otherwise it
        // runs synchronously on the caller's thread.
        if (SettingsHolder.instance.config.loadAsync == 1) {
            logDuration(6);
            TaskExecutor.submit(new LoadAdTask(this, unitId, params, isAutoLoad), "loadAdByConfigThread");
        } else {
            logDuration(7);
            doLoad(unitId, params, isAutoLoad);
        }
    }

    /**
     * Receives the original developer params or the merged auto-load map, on either the caller's
     * thread or an executor thread.
     */
    public abstract void doLoad(String unitId, Map loadExtra, boolean isAutoLoad);

    /**
     * 广告展示成功后的通用处理
     *
     * @param ctx Flow Context，可为 null；非 null 时优先用于解析 ids、SDK 回调及 autoLoad context
     */
    @Override
    public void onShow(FlowContext ctx) {
        // Exceptions thrown by the listener in this branch are not caught here. The show_ad status
        // is set to 2 only inside this branch, so with no listener it stays unchanged.
        AdListener finalCallback = getCallback();
        if (finalCallback != null) {
            DravivanIds ids = buildIds(ctx);
            ConcurrentHashMap requestTimes = AdControllerUtil.lastRequestTimes;
            AdResponse showAd = ctx == null ? null : (AdResponse) ctx.get("show_ad");
            if (showAd != null) {
                // This writes into the context's stored ids when buildIds returned that object.
                ids.setCreativeId(showAd.getAdCreativeId());
            }
            finalCallback.onAdShow(ids);
            TrackManager.getInstance().trackMetric(new TrackEvent(ctx, "imp_callback"));
            AdResponse adResponse = ctx == null ? null : (AdResponse) ctx.get("show_ad");
            if (adResponse != null) {
                adResponse.setStatus(2);
            }
        }
        try {
            String bidReqId = ctx == null ? null : (String) ctx.get("biddingRequestId");
            // loadAd with null arguments takes the auto-load path, which rebuilds extras from the
            // snapshot and mediation. The timestamp is taken after loadAd returns, which with
            // async loading can be before the load finishes.
            if (AdControllerUtil.isCanStartAutoLoad(ctx, bidReqId, DravivanConstant.AUTO_LOAD_TRIGGER_SHOW, autoLoadCounter, lastAutoLoadTime)) {
                log(AdLogEvent.CUSTOM, "    >> [BaseAdController] start autoLoad: onAdShow");
                loadAd(null, null, true);
                lastAutoLoadTime = SystemClock.elapsedRealtime();
            }
            //上报展示
            TrackManager.getInstance().trackMetric(new TrackEvent(ctx, "imp").addRawParam("ire", ImpressionHelper.buildIre(ctx)));

            // Invoked after the impression event has been queued to the tracker.
            TrackingApiProvider.invoke(ctx, "trackAdImpression");
        } catch (Exception e) {
            log(AdLogEvent.CUSTOM_WITH_THROWABLE, ErrorFormatter.format("AdShow Failed：", e));
        }
    }

    /**
     * 广告关闭后的通用处理。
     *
     * @param ctx Flow Context，可为 null
     */
    @Override
    public void onClose(FlowContext ctx) {
        // All steps share one try, so a throwing listener also skips the auto-load check and the
        // close tracking that follow.
        try {
            AdListener finalCallback = getCallback();
            if (finalCallback != null) {
                finalCallback.onAdClose(buildIds(ctx));
                TrackManager.getInstance().trackMetric(new TrackEvent(ctx, "ad_close_callback"));
            }
            String bidReqId = ctx == null ? null : (String) ctx.get("biddingRequestId");
            if (AdControllerUtil.isCanStartAutoLoad(ctx, bidReqId, DravivanConstant.AUTO_LOAD_TRIGGER_CLOSE, autoLoadCounter, lastAutoLoadTime)) {
                log(AdLogEvent.CUSTOM, "    >> [BaseAdController] start autoLoad: onAdClose");

                loadAd(null, null, true);
                lastAutoLoadTime = SystemClock.elapsedRealtime();
            }
            //上报广告关闭
            TrackManager.getInstance().trackMetric(new TrackEvent(ctx, "2000152").addParam("adview_destroy_time", Long.valueOf(System.currentTimeMillis())));
        } catch (Throwable th) {
            log(AdLogEvent.CUSTOM_WITH_THROWABLE, LogFormatter.format("onAdClose Failed：", th));
        }
    }

    /**
     * Flow events not handled by this class are ignored unless a subclass overrides these hooks.
     */
    @Override
    public void onEvent(FlowContext ctx) {
        // 默认无操作
    }

    @Override
    public void onEventDone(FlowContext ctx) {
        // 默认无操作
    }

    /**
     * extra 变更（默认无操作）。
     */
    @Override
    public void onExtraChanged(String key, Object value) {
        // 默认无操作
    }

    /**
     * 展示失败：回调开发者并上报
     */
    public final void notifyShowError(ComponentError error, @Nullable FlowContext ctx, @Nullable AdListener cb) {
        // A null context is replaced by one built from the current mediation and unit, so both
        // events and buildIds always have a context.
        if (ctx == null) {
            ctx = createContext(mediation);
        }

        // Only interstitial, rewarded and native listeners receive onShowError; any other non-null
        // listener gets no call, but show_error_callback is still tracked. This runs on the
        // caller's thread without any exception handling, and show_failed is tracked whether or
        // not a listener exists.
        if (cb != null) {
            DravivanIds ids = buildIds(ctx);
            if (cb instanceof InterstitialAdListener) {
                ((InterstitialAdListener) cb).onShowError(ids, error);
            } else if (cb instanceof RewardedAdListener) {
                ((RewardedAdListener) cb).onShowError(ids, error);
            } else if (cb instanceof NativeAdListener) {
                ((NativeAdListener) cb).onShowError(ids, error);
            }
            TrackManager.getInstance().trackMetric(new TrackEvent(ctx, "show_error_callback")
                    .addParam("error_code", error == null ? 0 : error.getErrorCode())
                    .addParam("error_msg", error == null ? "" : error.getMessage() + " " + error.getInternalMessage())
                    .withError(error));
        }

        TrackManager.getInstance().trackMetric(new TrackEvent(ctx, "show_failed")
                .addParam("error_code", error == null ? 0 : error.getErrorCode())
                .addParam("error_msg", error == null ? "" : error.getMessage() + " " + error.getInternalMessage())
                .withError(error));
    }
}
