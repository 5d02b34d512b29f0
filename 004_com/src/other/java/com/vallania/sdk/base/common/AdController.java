/*
 * Keeps a per-ad-unit deque of ad sessions, fills it through load requests and recovery, and shows
 * ads from it. load and loadByBid track the request, check prerequisites and hand off to loadAd.
 * loadInternal builds a ComponentContext, puts a new AdSession at the head of the deque and starts
 * its flow. Recovered sessions are appended at the tail, so head-first scans in show, checkReady
 * and findReadySession prefer fresh sessions. The scene and flow callbacks update the shared
 * showing, loading and dravivanIds state, forward events to the listener and report tracking
 * events.
 */
package com.vallania.sdk.base.common;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdTypeSettings;
import com.vallania.sdk.base.common.setting.AdUnitSettingManager;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.model.AdUnitSettingResponse;
import com.vallania.sdk.base.common.util.AdControlUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.callbacks.AdEventCallback;
import com.vallania.sdk.callbacks.AdRewardCallback;
import com.vallania.sdk.callbacks.VideoAdCallback;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class AdController extends BaseAdController {

    /**
     * Set true in onSceneShown and false in onSceneClosed; show rejects any request while it is
     * true. It is volatile so a write made on one thread is seen by the others.
     */
    public volatile boolean showing = false;

    /**
     * 广告会话队列，用线程安全的 ConcurrentLinkedDeque
     * 持有 pending 和 recovered 所有会话；
     */
    public ConcurrentLinkedDeque<AdSession> adSessions = new ConcurrentLinkedDeque<>();

    /**
     * Records the load start time and refreshes the settings for this ad type. If the app setting
     * enables recovery on init, it asks the event dispatcher to recover stored sessions for this
     * unit. Any exception is only logged, so construction itself does not fail.
     */
    public AdController(int adType, String adUnitId) {
        super(adType, adUnitId);
        try {
            VallaniaLog.log(CUSTOM, "    >> [Time Duration] start new AdController,load startTime:" + SystemClock.elapsedRealtime());
            VallaniaLog.setStartTime(SystemClock.elapsedRealtime());
            VallaniaLog.logDuration(1);

            VallaniaLog.log(CUSTOM, "    >> [Time Duration] start new AdController,load startTime:" + SystemClock.elapsedRealtime());

            // The deque is replaced with an empty one before recovery runs below, so recovery
            // starts from an empty queue.
            adSessions = new ConcurrentLinkedDeque<>();

            AdTypeSettings.INSTANCE.checkUpdate(AdType.of(adType));
            VallaniaLog.logDuration(2);

            AppSettingManager appSettingManager = AppSettingHolder.INSTANCE;
            appSettingManager.checkUpdate(false,"enableRecoveryWhenInit");
            // Only the exact value 1 enables recovery; any other value takes the else branch and
            // logs instead.
            boolean enableRecoveryWhenInit = appSettingManager.settings.enableRecoverWhenInit() == 1;
            if (enableRecoveryWhenInit) {
                // Recovery is keyed by unit id, so a missing model or unit id skips it without
                // logging.
                if (adModel != null && adModel.getAdUnitId() != null) {
                    VallaniaLog.logDuration(3);
                    eventDispatcher.recoverSessions(adModel.getAdUnitId());
                    VallaniaLog.logDuration(4);
                }
            } else {
                VallaniaLog.log(CUSTOM, "    >> [AdController] not recovery when controller init");
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, "    >> [AdController] Database recovery failed in init", e);
        }
    }

    /**
     * 加载广告
     *
     * @param extras Map
     */
    public final void load(Map extras) {
        // Marks this as a developer-initiated load. onSceneStarted clears loading and fires
        // onAdComplete only while this flag is set.
        isDevCall = true;
        try {
            // Unready sessions that have finished loading are pruned before the new load, so they
            // do not pile up in the deque. loadByBid does not prune.
            cleanQueue();
            trackLoadEvent(extras);

            // A true result means the prerequisites failed, and the load is abandoned. The plain
            // load path passes no token and false.
            if (checkLoadPrerequisites(null,false)) return;

            loadAd(null, extras,false);

        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, ErrorFormatter.format("    >> [AdController] load Failed: ", e));
        }
    }

    /**
     * 使用指定bidToken加载广告
     * @param bidToken   bidToken
     * @param extras     extras
     */
    public final void loadByBid(String bidToken, Map extras) {
        isDevCall = true;
        try {
            trackLoadEvent(extras);

            if (checkLoadPrerequisites(bidToken, true)) return;

            // The token is stored on the base controller, and onSceneCompleted later passes it to
            // the auto-load check.
            super.bidToken = bidToken;
            if (dravivanIds != null) {
                dravivanIds.setBidToken(bidToken);
            }

            loadAd(bidToken, extras,false);
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, ErrorFormatter.format("    >> [AdController] loadByBid Failed: ", e));
        }
    }

    /**
     * 创建新的广告会话并启动加载流程
     *
     * @param bidToken   bidToken
     * @param extras     extras
     * @param isAutoLoad 是否自动加载
     */
    @Override
    public final void loadInternal(String bidToken, Map extras, boolean isAutoLoad) {
        // Seeds a fresh context with the load keys, queues the session, attaches the context, flow
        // and model, and only then calls start, so the flow has its inputs when it begins.
        VallaniaLog.logDuration(10);
        // Auto loads leave loading untouched, so a background refill does not mark the controller
        // as loading.
        if (!isAutoLoad) {
            loading = true;
        }
        ComponentContext context = new ComponentContext();
        try {
            if (adModel != null) {
                AdUnitSettingManager.INSTANCE.checkUpdate(adModel.getAdUnitId(), AdType.of(adModel.adType));
            }
            VallaniaLog.logDuration(11);
            if (!isAutoLoad) {
                // For developer loads, the current ad of the first ready session is copied into
                // the new context as memory_cache_ad. onSceneStarted treats the source "memory" as
                // a cache hit.
                AdSession readySession = findReadySession();
                if (readySession != null && readySession.session != null && readySession.session.flowContext != null) {
                    context.put("memory_cache_ad", readySession.session.flowContext.get("current_ad"));
                }
            }
            VallaniaLog.logDuration(12);
            // A random UUID identifies the session and is also stored in the context under
            // adSessionId.
            String adSessionId = UUID.randomUUID().toString();
            AdSession adSession = new AdSession(adSessionId, formatType, this);
            context.put("bidToken", bidToken);
            context.put("adSessionId", adSessionId);
            // Uses elapsedRealtime, which is monotonic, so later duration math is not affected by
            // wall-clock changes.
            context.put("loadStartTime", SystemClock.elapsedRealtime());
            // Starts at "init". show and cleanQueue remove unready sessions only once this status
            // reads "finish".
            context.put("load_campaign_status", "init");
            context.put("extraMap", extras);
            // Copied only when extras is non-null and contains the key. Otherwise the context has
            // no can_close_ad entry.
            if (extras != null && extras.containsKey("can_close_ad")) {
                context.put("can_close_ad", extras.get("can_close_ad"));
            }
            if (!TextUtils.isEmpty(mediation)) {
                context.put("mediation", mediation);
            }
            context.put("is_auto_load", isAutoLoad);
            // The session is queued before start() runs, so findReadySession and show can already
            // see it while its flow loads.
            adSessions.addFirst(adSession);
            adSession.session.flowContext = context;
            context.flow = adSession.session;
            adSession.session.adModel = adModel;
            VallaniaLog.logDuration(13);
            adSession.session.start();
            // Auto loads do not pass through trackLoadEvent, so they report their own "load" event
            // here with is_dev_call set to false.
            if (isAutoLoad) {
                TrackEventData eventData = new TrackEventData(context, "load");
                if (adModel != null) {
                    eventData.adUnitId = adModel.getAdUnitId();
                }
                TrackManager.getInstance().trackEvent(eventData
                        .putExtra("unit_id", dravivanIds == null ? "" : dravivanIds.getUnitId())
                        .putExtra("is_dev_call", Boolean.FALSE));
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, ErrorFormatter.format("    >> [AdController] loadAd Failed: ", e));
        }
    }


    /**
     * 添加恢复的会话
     *
     * @param session AdSession
     */
    public final void addRecoveredSession(final AdSession session) {
        // Appending at the tail ranks recovered sessions after every freshly loaded one in
        // head-first scans.
        adSessions.addLast(session);
        VallaniaLog.log(CUSTOM, "    >> [AdController] Added recovered session to queue tail: " + session.adSessionId);
    }

    /**
     * 展示会话中当前的广告
     *
     * @param session AdSession
     */
    public static void onAdShown(AdSession session) {
        // Requires a session with a non-null flow and context; callers pass only sessions that
        // AdControlUtil reported ready. It logs the ad id and source, copies current_ad into
        // show_ad, and then runs the flow's "show" step.
        ComponentContext context = session.session.flowContext;
        String adId = (String) context.get("current_used_ad_id");
        String adSource = (String) context.get("current_used_ad_source");
        VallaniaLog.log(CUSTOM, "Showing ad: " + adId + " (source: " + adSource + ")");
        context.put("show_ad", context.get("current_ad"));
        session.session.execute("show");
    }

    /**
     * 检查队列中是否已有对应的广告
     *
     * @param bidToken bidToken
     * @return boolean
     */
    public final boolean hasSessionForBid(String bidToken) {
        // A null or empty token always gives false. The token is compared with the id of each
        // ready ad response, not with the session id.
        if (TextUtils.isEmpty(bidToken)) return false;

        // 遍历所有会话
        for (AdSession session : adSessions) {
            if (session != null && session.session != null && session.session.flowContext != null) {
                // 从ComponentContext获取广告数据
                AdResponse ad = AdControlUtil.getReadyAdResponse(session);
                if (ad != null && TextUtils.equals(ad.getId(), bidToken)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 显示广告
     */
    public final void show() {
        // Rejects the call if the SDK is not initialized or an ad is already showing. Otherwise it
        // scans the deque head-first, shows and removes the first ready session, and drops unready
        // finished ones along the way. If nothing is ready, it tries force recovery and finally
        // reports not-ready.
        boolean forceShowFromDB = false;
        VallaniaLog.logDuration(44);
        AdEventCallback listener = this.listener;
        try {
            TrackManager.getInstance().trackEvent(new TrackEventData(null, "show").putExtra("unit_id", dravivanIds == null ? "" : dravivanIds.getUnitId()));
            if (!VallaNiaAds.isSdkInitialized() && listener != null) {
                this.onSceneError(null, ComponentError.create(ComponentError.SHOW_FAILED_SDK_NOT_INITIALIZED));
                return;
            }

            // The ConcurrentLinkedDeque iterator is weakly consistent, so sessions added during
            // the scan may or may not be visited.
            Iterator<AdSession> iterator = adSessions.iterator();
            VallaniaLog.logDuration(45);
            String firstShowError = null;
            if (showing) {
                if (listener != null) {
                    this.onSceneError(null, ComponentError.create(ComponentError.SHOW_FAILED_AD_IS_SHOWING));
                }
                return;
            }
            while (iterator.hasNext()) {
                AdSession adSession = iterator.next();
                if (adSession == null) {
                    iterator.remove();
                    continue;
                }
                if (AdControlUtil.isSessionReady(adSession)) {
                    onAdShown(adSession);
                    // The session is removed right after being shown, so the same ad cannot be
                    // shown twice from the queue.
                    iterator.remove();
                    return;
                }
                VallaniaLog.logDuration(46);
                // Each later non-null reason overwrites the earlier one. If unready sessions A
                // ("x") and B ("y") are scanned in that order, the reported error is "y".
                Object objFailReason = adSession.session.flowContext.get("lastShowFailReason");
                if (objFailReason != null) {
                    firstShowError = objFailReason.toString();
                }

                String adStatus = (String) adSession.session.flowContext.get("load_campaign_status");
                // Unready sessions whose load finished are dropped. Sessions that are still
                // loading stay for a later show.
                if ("finish".equals(adStatus)) {
                    iterator.remove();
                }
            }

            VallaniaLog.logDuration(47);
            AppSettingManager appSettingManager = AppSettingHolder.INSTANCE;
            appSettingManager.checkUpdate(false,"enableForceRecovery");
            // Force recovery runs only when the setting equals 1. Its boolean result is kept in
            // forceShowFromDB and passed on to reportNotReady.
            boolean enableForceRecover = appSettingManager.settings.enableForceRecover() == 1;
            if (enableForceRecover) {
                VallaniaLog.logDuration(48);
                if (adModel != null && adModel.getAdUnitId() != null) {
                    forceShowFromDB = this.eventDispatcher.forceRecover(adModel.getAdUnitId(), "force_recovery_show");
                    VallaniaLog.logDuration(49);
                    // After recovery the whole deque is scanned again from the head, because
                    // recovered sessions are appended there by addRecoveredSession.
                    AdSession adSession = findReadySession();
                    VallaniaLog.logDuration(50);
                    VallaniaLog.log(CUSTOM, "    >> [AdController] show, find session after force_recovery_show, session = " + adSession);
                    if (adSession != null) {
                        VallaniaLog.logDuration(51);
                        onAdShown(adSession);
                        // Removed by object identity, which drops the first occurrence of this
                        // session.
                        adSessions.remove(adSession);
                        return;
                    }
                }
            } else {
                VallaniaLog.log(CUSTOM, "    >> [AdController] show, not open forceShowFromDB");
            }

            if (listener != null) {
                if (firstShowError == null) {
                    // Used when no scanned session recorded a failure reason.
                    firstShowError = "No ad available";
                }
                this.onSceneError(null, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_AD_NOT_READY, firstShowError));
            }
            // Reached only when nothing was shown. The dispatcher is told whether force recovery
            // reported success.
            if (adModel != null && adModel.getAdUnitId() != null) {
                this.eventDispatcher.reportNotReady(adModel.getAdUnitId(), "AdShow", forceShowFromDB);
            }

        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, ErrorFormatter.format("    >> [AdController] show Failed: ", e));
        }
    }

    /**
     * 检查广告是否就绪
     *
     * @return boolean
     */
    public final boolean checkReady() {
        // Checks the in-memory sessions first, and tries force recovery only when none is ready
        // and the setting allows it. Unlike show, it never removes sessions from the deque.
        AdSession session = findReadySession();
        boolean isFromDB = false;
        if (session == null) {
            AppSettingManager appSettingManager = AppSettingHolder.INSTANCE;
            appSettingManager.checkUpdate(false,"enableForceRecovery");
            boolean enableForceRecover = appSettingManager.settings.enableForceRecover() == 1;
            if (enableForceRecover && adModel != null && adModel.getAdUnitId() != null) {
                isFromDB = this.eventDispatcher.forceRecover(adModel.getAdUnitId(), "force_recovery_isready");
                session = findReadySession();
            }
        }

        // The isReady event carries the found session's context, or null when nothing was ready.
        boolean ready = session != null;
        TrackManager.getInstance().
                trackEvent(new TrackEventData(session != null ? session.session != null ? session.session.flowContext : null : null, "isReady")
                        .putExtra("is_ready", ready));

        if (!ready && adModel != null && adModel.getAdUnitId() != null) {
            this.eventDispatcher.reportNotReady(adModel.getAdUnitId(), "isReady", isFromDB);
        }

        return ready;
    }

    /**
     * Updates the format type used for new sessions and writes the same value into the flowState
     * of every queued session.
     */
    public final void setAdType(int adType) {
        this.formatType = adType;
        for (AdSession session : adSessions) {
            if (session.session != null) {
                session.session.flowState = adType;
            }
        }
    }

    /**
     * 一次完整的广告请求流程结束：广告完成回调
     *
     * @param context ComponentContext
     */
    @Override
    public final void onSceneStarted(final ComponentContext context) {
        // Fired when a flow's ad request completes. Developer-called loads clear loading here,
        // whether or not the flow was an auto load.
        if (isDevCall) {
            loading = false;
        }
        /* 记录当前使用缓存 */
        try {
            // The pair's second value is the ad source. "network" marks the ad as not cached,
            // while "cached" and "memory" mark it as cached, and any other value leaves the flag
            // unchanged. A null source throws inside the try and is only logged, which skips the
            // callback.
            Pair<AdResponse, String> currentPair = AdControlUtil.getCurrentAdPair(context);
            String adSource = currentPair.second;
            if (adSource.equals("network")) {
                if (dravivanIds != null) {
                    dravivanIds.setCache(false);
                }
            } else if (adSource.equals("cached")) {
                if (dravivanIds != null) {
                    dravivanIds.setCache(true);
                }
            } else if (adSource.equals("memory")) {
                if (dravivanIds != null) {
                    dravivanIds.setCache(true);
                }
            }
            AdEventCallback localListener = this.listener;
            Boolean isAutoLoad = (Boolean) context.get("is_auto_load");
            VallaniaLog.logDuration(42);

            // onAdComplete fires only for developer calls whose context explicitly marks
            // is_auto_load as false, so auto-load completions stay silent to the listener.
            if (localListener != null && (isDevCall && isAutoLoad != null && !isAutoLoad)) {
                localListener.onAdComplete(dravivanIds);
                VallaniaLog.logDuration(43);
                trackLoadSuccess(currentPair.first, context, adSource);

            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, ErrorFormatter.format("    >> [AdController] onAdComplete Failed: ", e));
        }
    }

    /**
     * 跳过回调
     */
    @Override
    public final void onFlowCompleted() {
        // Forwards onAdSkip, but only when the listener is a VideoAdCallback.
        AdEventCallback localListener = this.listener;
        if (localListener != null && localListener instanceof VideoAdCallback) {
            ((VideoAdCallback) localListener).onAdSkip(dravivanIds);
        }
    }

    /**
     * 视频播放完成回调
     */
    @Override
    public final void onFlowEnd() {
        // Forwards onVideoComplete, but only to VideoAdCallback listeners.
        AdEventCallback localListener = this.listener;
        if (localListener != null && localListener instanceof VideoAdCallback) {
            ((VideoAdCallback) localListener).onVideoComplete(dravivanIds);
        }
    }

    /**
     * 点击回调
     */
    @Override
    public final void onFlowStarted() {
        // Forwards clicks to any non-null listener.
        AdEventCallback localListener = this.listener;
        if (localListener != null) {
            localListener.onAdClick(dravivanIds);
        }
    }

    @Override
    public final void onSceneShown(final ComponentContext context) {
        // Setting the flag before delegating means show rejects new requests from the moment the
        // scene is shown.
        showing = true;
        super.onSceneShown(context);
    }

    @Override
    public final void onSceneDismissed(final ComponentContext context) {
        // 无需处理
    }

    /**
     * EndCard 展示回调
     *
     * @param context ComponentContext
     */
    @Override
    public final void onSceneCompleted(final ComponentContext context) {
        // Notifies VideoAdCallback listeners that the end card is shown, and may then start an
        // auto load. The check receives the bid token, the end-card trigger, the auto-load count
        // and the last auto-load time. The time is refreshed after loadAd so that the next check
        // sees it.
        AdEventCallback localListener = this.listener;
        if (localListener != null && localListener instanceof VideoAdCallback) {
            ((VideoAdCallback) localListener).onEndCardShow(dravivanIds);
            TrackManager.getInstance().trackEvent(new TrackEventData(context, "endcard_show_callback").putExtra("endcard_show_time", System.currentTimeMillis()));
        }

        try {
            if (AdControlUtil.canStartAutoLoad(context, this.bidToken, DravivanConstant.AUTO_LOAD_TRIGGER_ENDCARD_SHOW, this.autoLoadCount, this.lastAutoLoadTime)) {
                VallaniaLog.log(CUSTOM, "    >> [AdController] start autoLoad: onEndCardShow");
                loadAd(null, null,true);
                this.lastAutoLoadTime = SystemClock.elapsedRealtime();
            }
            // Both values below come from the "endcard_type" key. A missing or non-Integer value
            // leaves them at 0.
            int endcardType = 0;
            if (context != null) {
                Object cachedObj = context.get("endcard_type");
                if (cachedObj instanceof Integer) {
                    endcardType = (int) cachedObj;
                }
            }
            int webviewType = 0;
            if (context != null) {
                Object webviewTypeObj = context.get("endcard_type");
                if (webviewTypeObj instanceof Integer) {
                    webviewType = (int) webviewTypeObj;
                }
            }

            TrackManager.getInstance().trackEvent(new TrackEventData(context, "endcard_show")
                    .putExtra("endcard_show_time", System.currentTimeMillis())
                    .putExtra("endcard_type", endcardType)
                    .putParam("endcard_webview_type", webviewType));

            TrackManager.getInstance().trackEvent(new TrackEventData(context, "2000144")
                    .putExtra("endcard_show_time", System.currentTimeMillis())
                    .putExtra("endcard_type", endcardType));
            // The key is removed after tracking, so a later end card in the same context starts
            // again from 0.
            if (context != null) {
                context.remove("endcard_type");
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, ErrorFormatter.format("    >> [AdController] onEndCardShow Failed: ", e));
        }
    }

    @Override
    public final void onSceneClosed(final ComponentContext context) {
        // Clears the flag before delegating, so show accepts requests again once the scene closes.
        showing = false;
        super.onSceneClosed(context);
    }

    /**
     * 自定义事件
     *
     * @param event String
     * @param value Object
     */
    @Override
    public final void onSceneEvent(final String event, final Object value) {
        try {
            // A null event makes the switch throw, and the exception is only logged. Only the
            // session-id query is handled: it returns getSessionIds through the supplied
            // ApiResultCallback.
            switch (event) {
                case "custom_obtain_current_ad_sessions":
                    if (value instanceof ApiResultCallback) {
                        ((ApiResultCallback) value).onResult(this.getSessionIds());
                    }
                    break;
                default:

            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, ErrorFormatter.format("    >> [AdController] onCustomEvent Exception: ", e));
        }

    }



    /**
     * 激励视频奖励回调，并上报奖励事件
     *
     * @param context 组件上下文，包含场景信息
     */
    @Override
    public final void onSceneSkipped(ComponentContext context) {
        // Only AdRewardCallback listeners receive a reward. Missing model data leaves adType at 0
        // and the unit id empty for the settings lookup.
        if (this.listener instanceof AdRewardCallback) {
            AdRewardCallback rewardCallback = (AdRewardCallback) this.listener;

            int adType = 0;
            String adUnitId = "";
            try {
                if (adModel != null) {
                    adType = this.adModel.adType;
                }
                if (dravivanIds != null && !TextUtils.isEmpty(dravivanIds.getUnitId())) {
                    adUnitId = dravivanIds.getUnitId();
                }
            } catch (Exception e) {
                VallaniaLog.log(CUSTOM, ErrorFormatter.format("    >> [AdController] getAdTypeAndUnitId Exception: ", e));
            }

            AdUnitSettingResponse adSettingResponse = AdUnitSettingManager.INSTANCE.getSetting(AdType.of(adType), adUnitId);
            try {
                DravivanRewardInfo rewardInfo;
                // The reward is available only when the context holds a Boolean under
                // reward_available, and reward_info is stored in the context only on that path.
                // Any other case yields an unavailable reward with the configured name and amount.
                if (context != null && context.get("reward_available") instanceof Boolean) {
                    boolean rewardAvailable = (boolean) context.get("reward_available");
                    rewardInfo = new DravivanRewardInfo(rewardAvailable, adSettingResponse.rewardName, String.valueOf(adSettingResponse.rewardAmount));
                    context.put("reward_info", rewardInfo);
                } else {
                    rewardInfo = new DravivanRewardInfo(false, adSettingResponse.rewardName, String.valueOf(adSettingResponse.rewardAmount));
                }
                rewardCallback.onAdReward(this.dravivanIds, rewardInfo);

            } catch (Exception e) {
                // Even if building or delivering the reward throws, the listener still gets an
                // unavailable reward with the same name and amount.
                DravivanRewardInfo rewardInfo = new DravivanRewardInfo(false, adSettingResponse.rewardName, String.valueOf(adSettingResponse.rewardAmount));
                rewardCallback.onAdReward(this.dravivanIds, rewardInfo);
                VallaniaLog.log(CUSTOM, ErrorFormatter.format("    >> [AdController] rewardAdClose Exception: ", e));
            }

            String execFuncName = "trackAdReward";
            ApiResultCallback callback = new RewardTrackCallback(context);

            // execFuncName is a non-empty constant, so this condition always holds and the
            // Tracking.trackAdReward expression is called even when context is null.
            if (context != null || !TextUtils.isEmpty(execFuncName)) {
                String postFix = "@{Tracking." + execFuncName + "()}";
                ApiCallConfig config = new ApiCallConfig(postFix, true);
                ApiRegistry.instance.call(config, context, callback);
            }
        }
    }

    /**
     * Returns the distinct ids of ready ad responses in head-to-tail order. These are ad ids, not
     * session ids. For ready ads "a", "a" and "b" the result is [a, b].
     */
    public final ArrayList getSessionIds() {
        ArrayList sessionIds = new ArrayList();
        try {
            for (AdSession adSession : adSessions) {
                AdResponse adResponse = AdControlUtil.getReadyAdResponse(adSession);
                if (adResponse != null && !sessionIds.contains(adResponse.getId())) {
                    sessionIds.add(adResponse.getId());
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, ErrorFormatter.format("    >> [AdController] convertAdSessionToResponseId Exception: ", e));
        }
        return sessionIds;
    }

    /**
     * 清理队列 - 移除无效会话，以及未就绪且已结束加载的会话
     */
    public final void cleanQueue() {
        // Removes entries that are null or lack a flow or context, and unready sessions whose load
        // status is "finish". Ready sessions and sessions still loading are kept. Failures are
        // logged together with their throwable.
        try {
            if (adSessions.isEmpty()) return;

            Iterator<AdSession> iterator = adSessions.iterator();
            int cleanedCount = 0;

            while (iterator.hasNext()) {
                AdSession adSession = iterator.next();
                if (adSession == null || adSession.session == null || adSession.session.flowContext == null) {
                    //脏数据，必须删除
                    iterator.remove();
                    cleanedCount++;
                    continue;
                }

                // 只处理未就绪的会话
                if (!AdControlUtil.isSessionReady(adSession)) {
                    ComponentContext flowCtx = adSession.session.flowContext;
                    String status = (String) flowCtx.get("load_campaign_status");

                    // 加载已结束
                    if ("finish".equals(status)) {
                        iterator.remove();
                        cleanedCount++;
                        VallaniaLog.log(CUSTOM, "    >> [AdController] Cleaned unready finished session: " + adSession.adSessionId);
                    }
                }
            }

            if (cleanedCount > 0) {
                VallaniaLog.log(CUSTOM, "    >> [AdController] cleanQueue completed, cleaned " + cleanedCount + " sessions");
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, ErrorFormatter.format("    >> [AdController] cleanQueue Failed: ", e), e);
        }
    }

    /**
     * 查找第一个就绪的会话
     *
     * @return AdSession
     */
    public final AdSession findReadySession() {
        // Returns the first ready session from the head, which favors fresh loads over recovered
        // ones, or null when the deque is empty or nothing is ready.
        for (AdSession session : adSessions) { // ConcurrentLinkedDeque 弱一致性迭代
            if (session != null && AdControlUtil.isSessionReady(session)) {
                return session;
            }
        }
        return null;
    }
}
