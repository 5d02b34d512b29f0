/*
 * Keeps a queue of ad sessions for one ad unit and decides which session to load, report as ready,
 * or show. A load puts a new session at the head of the deque and starts its flow. isReady and
 * show scan from the head for the first session AdResponseValidator accepts, or, when a bidding
 * request id is given, for the session carrying that id. AdRecoveryManager can restore sessions
 * from a database when nothing is ready. Showing has two phases: show() claims isShowPreloading,
 * arms a 2-second watchdog and hands a ShowPreloadTask to the IO pool, and onShowPreloadFinished
 * then starts the "show" scene or reports a not-ready error. Flow callbacks such as onAdShowStart,
 * onAdClosed, onAdError and onShowCancel release the preloading flag, and adShown blocks new shows
 * from show start until close.
 */
package com.vallania.sdk.base.common;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.base.common.download.DownloadCache;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.AdUnitSettingCheckTask;
import com.vallania.sdk.base.common.setting.CheckAdTypeSettingTask;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.common.util.SessionMarker;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.HtmlTemplate;
import com.vallania.sdk.callbacks.AdCallback;
import com.vallania.sdk.callbacks.AdShowErrorCallback;
import com.vallania.sdk.callbacks.RewardAdCallback;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridResourceCache;
import com.vallania.sdk.flow.components.video.template.style.TemplateStyleManager;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdController extends BaseAdController implements SessionQueue {

    /**
     * The head holds the newest load and the tail holds appended recovered sessions, so head-first
     * scans prefer fresh loads. A concurrent deque lets show, isReady and cleanQueue walk it with
     * iterator.remove while loads on other threads add to it, without
     * ConcurrentModificationException.
     */
    public ConcurrentLinkedDeque<AdSession> sessionQueue = new ConcurrentLinkedDeque<>();
    /**
     * The recovery manager is given this controller. Its forceRecover result and handleNoAd calls
     * drive the database fallback in isReady, show and showSession.
     */
    public final AdRecoveryManager sessionRecovery = new AdRecoveryManager(this);
    /**
     * Set true in onAdShowStart and false in onAdClosed. While it is true, show() fails at once
     * with SHOW_FAILED_AD_IS_SHOWING.
     */
    public volatile boolean adShown = false;
    /**
     * Acts as a lock for the span between show() accepting a call and the ad actually starting.
     * compareAndSet in show() lets only one caller through. It is cleared by the watchdog, by most
     * errors, by show start, by close, by a show-phase cancel, and by any failed or aborted
     * preload path.
     */
    public final AtomicBoolean isShowPreloading = new AtomicBoolean(false);
    /**
     * The runnable last posted to handler. Keeping the same instance is what lets removeCallbacks
     * in cancelWatchdog match and drop it.
     */
    public Runnable watchdogTask;

    /**
     * Removes entries that can never be shown: any session missing its flow or flow context, and
     * any session whose campaign load reports "finish" but which AdResponseValidator does not
     * accept as ready. Sessions still loading are kept because they may still become ready. load()
     * calls this first, so stale finished sessions do not make isReadyAny succeed.
     */
    public final void cleanQueue() {
        try {
            if (sessionQueue.isEmpty()) {
                return;
            }
            int cleaned = 0;
            Iterator<AdSession> iterator = sessionQueue.iterator();
            while (iterator.hasNext()) {
                AdSession session2 = iterator.next();
                if (session2 != null && session2.flow != null && session2.flow.flowContext != null) {
                    // Both conditions are needed. A not-ready session whose status is still "init"
                    // (set in loadAd) is in flight and must stay queued.
                    if (!AdResponseValidator.isSessionReady(session2) &&
                            "finish".equals((String) session2.flow.flowContext.get("load_campaign_status"))) {
                        iterator.remove();
                        cleaned++;
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] Cleaned unready finished session: " + session2.sessionId);
                    }
                } else {
                    // Broken entries are removed without a per-session log line; they only add to
                    // the cleaned count.
                    iterator.remove();
                    cleaned++;
                }
            }
            if (cleaned > 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] cleanQueue completed, cleaned " + cleaned + " sessions");
            }
        } catch (Exception e) {
            // Exceptions are swallowed. Removals made before the failure stay in effect.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [AdController] cleanQueue Failed: ", e), e);
        }
    }

    /**
     * Constructs a new AdController for a specific ad type.
     *
     * @param adType   The type of the ad.
     * @param validIds Passed on to the base controller.
     */
    public AdController(int adType, String validIds) {
        // Construction logs the load start time, queues an ad-type settings check on the thread
        // pool, and may restore unfinished sessions for this unit from the database.
        super(adType, validIds);
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [Time Duration] start new AdController,load startTime:" + SystemClock.elapsedRealtime());
            // Resets the reference time that the numbered logDuration checkpoints below measure
            // against.
            VallaniaLog.setStartTime(SystemClock.elapsedRealtime());
            VallaniaLog.logDuration(1);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [Time Duration] start new AdController,load startTime:" + SystemClock.elapsedRealtime());
            sessionQueue = new ConcurrentLinkedDeque<>();
            // Runs on a pool thread under the given task name, so the settings check does not
            // block the caller.
            ThreadPoolManager.executeTask(new CheckAdTypeSettingTask(AdSettingManager.INSTANCE, AdType.fromValue(adType)),
                    "AdTypeSetting_checkUpdate");
            VallaniaLog.logDuration(2);

            // 恢复数据库中未完成的广告会话
            if (SettingsHolder.INSTANCE.response.enableRecoveryWhenInit != 1)
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"    >> [AdController] not recovery when controller init"});
            else {
                // Recovery needs a unit id. If adModel or its unit id is null, recovery is
                // silently skipped even when enableRecoveryWhenInit is 1.
                if (this.adModel != null && this.adModel.getUnitId() != null) {
                    VallaniaLog.logDuration(3);
                    sessionRecovery.recoverSessions(this.adModel.getUnitId());
                    VallaniaLog.logDuration(4);
                }
            }
        } catch (Exception e) {
            // Any exception from the settings submit or from recovery is caught, so the controller
            // is still constructed with an empty or partially restored queue.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "    >> [AdController] Database recovery failed in init", e);
        }
    }

    /**
     * Arms a single pending timeout. The earlier one is cancelled first, so two shows in a row
     * never leave two timers. After 2000 ms the timeout clears isShowPreloading, so a preload that
     * never reports back cannot block every later show.
     */
    public final void startWatchdog() {
        cancelWatchdog();
        watchdogTask = this::onWatchdogTimeout;
        handler.postDelayed(watchdogTask, 2000L);
    }

    public final void cancelWatchdog() {
        if (watchdogTask != null) {
            handler.removeCallbacks(watchdogTask);
            watchdogTask = null;
        }
    }

    /**
     * Runs on the handler's thread. It acts only if the flag is still set, meaning nothing else
     * released it during the 2 seconds.
     */
    public final void onWatchdogTimeout() {
        if (isShowPreloading.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] show preload watchdog timeout, force reset isShowPreloading");
            cancelWatchdog();
            isShowPreloading.set(false);
        }
    }

    /**
     * A null context is replaced with an empty one so the base handler always receives a context.
     * Every error except SHOW_FAILED_AD_IS_SHOWING releases the show lock. That code is what
     * show() reports when another show already holds the lock, and releasing the lock there would
     * free it from under the show in progress. A null error also releases it.
     */
    @Override
    public final void onAdError(ComponentContext flowContext, ComponentError error) {
        if (flowContext == null) {
            flowContext = new ComponentContext();
        }
        // 错误码 30100 不重置 show 预加载状态
        if (error == null || error.getErrorCode() != ComponentError.SHOW_FAILED_AD_IS_SHOWING) {
            cancelWatchdog();
            isShowPreloading.set(false);
        }
        super.onAdError(flowContext, error);
    }

    /**
     * Developer loads are serialized through isLoading: a second one while the first is in flight
     * fails with LOAD_FAILED_IS_LOADING. Auto loads skip the flag entirely. isLoading is set back
     * to false by onAdComplete for a non-auto completion, or by the catch block below.
     */
    @Override
    public final void loadAd(String bidRequestId, Map extraMap, boolean isAutoAd) {
        VallaniaLog.logDuration(10);
        if (!isAutoAd && !isLoading.compareAndSet(false, true)) {
            onLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_IS_LOADING));
            return;
        }

        ComponentContext context = new ComponentContext();
        try {
            if (this.adModel != null) {
                String unitId = this.adModel.getUnitId();
                AdType adType = AdType.fromValue(this.adModel.adType);
                // The ad unit settings check is queued on the pool and does not delay this load.
                ThreadPoolManager.executeTask(new AdUnitSettingCheckTask(AdSettings.INSTANCE, unitId, adType),
                        "AdUnitSetting_checkUpdate");
            }
            VallaniaLog.logDuration(11);

            // 复用检查
            if (!isAutoAd) {
                // For developer loads, the current ad of the first ready session (head first) is
                // placed in the new context as memory_cache_ad. Auto loads never get this entry.
                AdSession recycleSession = findReadySession();
                if (recycleSession != null && recycleSession.flow != null && recycleSession.flow.flowContext != null) {
                    context.put("memory_cache_ad",
                            recycleSession.flow.flowContext.get("current_ad"));
                }
            }
            VallaniaLog.logDuration(12);

            applyExtras(extraMap);
            // Each load gets a fresh random session id, which is also written to the context as
            // adSessionId.
            AdSession mAdSession = new AdSession(UUID.randomUUID().toString(), getFlowIndex(), this);
            context.put("adSessionId", mAdSession.sessionId);
            putRequestId(context, bidRequestId);
            context.put("loadStartTime", SystemClock.elapsedRealtime());
            // "init" marks the campaign load as in progress. cleanQueue and show() drop a
            // not-ready session only after this changes to "finish".
            context.put("load_campaign_status", "init");
            context.put("extraMap", extraMap);
            if (extraMap != null && extraMap.containsKey("can_close_ad")) {
                context.put("can_close_ad", extraMap.get("can_close_ad"));
            }
            if (!TextUtils.isEmpty(mediation)) {
                context.put("mediation", mediation);
            }
            // onAdComplete reads this back to decide whether to release isLoading and notify the
            // developer callback.
            context.put("is_auto_load", isAutoAd);

            // 队列逻辑：新请求加头部
            sessionQueue.addFirst(mAdSession);

            // The flow and context are linked both ways, and the flow gets adModel before
            // startFlow. The session is already queued at the head when its flow starts.
            AdFlowManager flowRunner = mAdSession.flow;
            flowRunner.flowContext = context;
            context.componentHolder = flowRunner;
            flowRunner.adModel = this.adModel;

            VallaniaLog.logDuration(13);
            mAdSession.flow.startFlow();

            // Auto loads are tracked here with is_dev_call false. The unit id prefers the one
            // getIds resolves from the context, then adModel's unit id, then "".
            if (isAutoAd) {
                TrackEventData trackEvent = new TrackEventData(context, "load");
                DravivanIds ids = getIds(context);
                String unitId = !TextUtils.isEmpty(ids.getUnitId())
                        ? ids.getUnitId() : (this.adModel != null ? this.adModel.getUnitId() : "");
                trackEvent.adUnitId = unitId;
                TrackManager.getInstance().track(
                        trackEvent
                                .putData("unit_id", unitId)
                                .putData("is_dev_call", Boolean.FALSE)
                );
            }
        } catch (Exception e) {
            // Only developer loads release isLoading on failure. If the exception came after
            // addFirst, the session stays in the queue.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdController] loadAd Failed: ", e));

            if (!isAutoAd) {
                isLoading.set(false);
            }
        }
    }

    /**
     * 获取当前正在运行或缓存中的所有广告会话的 Response ID 列表。
     *
     * @return 包含 Response ID 的列表。
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final ArrayList getResponseIds() {
        // Collects distinct response ids in queue order, head first, skipping sessions without a
        // response. For example, two sessions sharing response "r1" and one with "r2" give [r1,
        // r2]. An exception stops the scan and returns whatever was gathered so far. The list is
        // delivered through onCustomEvent.
        ArrayList<String> idList = new ArrayList<>();
        try {
            for (AdSession adSession : sessionQueue) {
                AdResponse adResponse = AdResponseValidator.getAdResponse(adSession);
                if (adResponse != null && !idList.contains(adResponse.getId())) {
                    idList.add(adResponse.getId());
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdController] convertAdSessionToResponseId Exception: ", e));
        }
        return idList;
    }

    /**
     * 检查队列中是否已包含指定的 responseId
     */
    public final boolean containsResponseId(String responseId) {
        // Matches against every queued session's response, whether or not it is ready. Sessions
        // missing a flow or context are skipped. A null or empty id is never found.
        if (TextUtils.isEmpty(responseId))
            return false;

        for (AdSession session2 : sessionQueue) {
            if (session2 == null || session2.flow == null || session2.flow.flowContext == null)
                continue;
            AdResponse adResponse = AdResponseValidator.getAdResponse(session2);
            if (adResponse != null && TextUtils.equals(adResponse.getId(), responseId))
                return true;
        }
        return false;
    }

    /**
     * 将恢复的会话加入队列尾部。
     */
    public final void addRecoveredSession(AdSession session2) {
        // Appends at the tail without a duplicate check. Because findReadySession scans from the
        // head, newer loads are preferred over sessions added here.
        sessionQueue.addLast(session2);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] Added recovered session to queue tail: " + session2.sessionId);
    }

    /**
     * Marks the call as a developer call, which onAdComplete requires before notifying the
     * callback. It purges stale sessions, then starts a non-auto load only when isReadyAny(null,
     * false) reports nothing ready. With one ready session queued, no new request is made.
     */
    public final void load(Map extraMap) {
        isDevCall = true;

        try {
            cleanQueue();
            prepareLoad(extraMap);
            boolean isReady = isReadyAny(null, false);
            if (!isReady) {
                startLoad(null, extraMap, false);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdController] load Failed: ", e));
        }
    }

    @Override
    public final void updateFlowIndex(int index) {
        // The index is stored first, then the value getFlowIndex() computes after that assignment
        // is pushed into the flowState of every queued flow, so sessions already loaded follow the
        // change.
        muteState = index;
        int flowIndex = getFlowIndex();
        for (AdSession session2 : sessionQueue) {
            AdFlowManager flowManager;
            if (session2 == null || (flowManager = session2.flow) == null)
                continue;
            flowManager.flowState = flowIndex;
        }
    }

    /**
     * Starts showing a ready ad session, optionally matched by biddingRequestId.
     *
     * @param extraIds The parameters containing the biddingRequestId.
     */
    public final void show(DravivanIds extraIds) {
        // Checks run in a fixed order: track the show event, null ids, unit mismatch, SDK
        // initialized, adShown, then claim isShowPreloading. Returns before the claim leave the
        // flag alone. Every exit after it either hands the flag to ShowPreloadTask or clears the
        // flag and the watchdog itself. Errors go through onAdError only when a callback is
        // registered.
        VallaniaLog.logDuration(44);

        AdCallback adCallback = callback;
        String biddingRequestId = extraIds == null ? "" : extraIds.getBiddingRequestId();
        boolean isBiddingRequestIdNull = TextUtils.isEmpty(biddingRequestId);

        // The same showId tags the show tracking event, the unready-session reports, and the
        // preload task for this call.
        String showId = UUID.randomUUID().toString();
        try {
            TrackEventData showEvent = new TrackEventData(null, "show")
                    .putData("show_id", showId);
            DravivanIds trackIds = getIds(null);
            String trackUnitId = !TextUtils.isEmpty(trackIds.getUnitId())
                    ? trackIds.getUnitId() : (this.adModel != null ? this.adModel.getUnitId() : "");
            showEvent = showEvent.putData("unit_id", trackUnitId);
            // hbFlag marks a Header Bidding show: 1 when a bidding request id was supplied,
            // otherwise 0.
            showEvent.hbFlag = !TextUtils.isEmpty(biddingRequestId) ? 1 : 0;
            if (!TextUtils.isEmpty(biddingRequestId)) {
                showEvent.requestId = biddingRequestId;
            }
            TrackManager.getInstance().track(showEvent);

            if (extraIds == null) {
                if (adCallback != null) {
                    ComponentError cerror = ComponentError.create(ComponentError.SHOW_FAILED_DRAVIVAN_IDS_NULL);
                    ComponentContext flowContext = new ComponentContext();
                    putRequestId(flowContext, biddingRequestId);
                    onAdError(flowContext, cerror);
                }
                return;
            }

            // UnitId 校验：缺失不拦截，存在但不一致才拦截
            String localUnitId = (this.adModel != null) ? this.adModel.getUnitId() : null;
            // Blocks only a definite conflict. Local "A" with requested "B" fails with
            // SHOW_FAILED_AD_ID_NOT_MATCH. A requested "" or a null local id lets the show
            // continue.
            boolean isMismatch = !TextUtils.isEmpty(extraIds.getUnitId())
                    && !TextUtils.isEmpty(localUnitId)
                    && !TextUtils.equals(localUnitId, extraIds.getUnitId());
            if (isMismatch) {
                if (adCallback != null) {
                    ComponentError cerror = ComponentError.create(ComponentError.SHOW_FAILED_AD_ID_NOT_MATCH);
                    ComponentContext flowContext = new ComponentContext();
                    putRequestId(flowContext, biddingRequestId);
                    onAdError(flowContext, cerror);
                }
                return;
            }

            if (!VallaNiaAds.isSdkInitialized()) {
                if (adCallback != null) {
                    ComponentError sdkNotInitError = ComponentError.create(ComponentError.SHOW_FAILED_SDK_NOT_INITIALIZED);
                    ComponentContext flowContext = new ComponentContext();
                    putRequestId(flowContext, biddingRequestId);
                    onAdError(flowContext, sdkNotInitError);
                }
                return;
            }
            VallaniaLog.logDuration(45);

            String lastShowFailReason = null;
            if (adShown) {
                if (adCallback != null) {
                    ComponentError cerror = ComponentError.create(ComponentError.SHOW_FAILED_AD_IS_SHOWING);
                    ComponentContext flowContext = new ComponentContext();
                    putRequestId(flowContext, biddingRequestId);
                    onAdError(flowContext, cerror);
                }
                return;
            }

            // Two concurrent calls both pass the adShown check, but only one wins this
            // compareAndSet. The other gets the same IS_SHOWING error as a show during playback.
            if (!isShowPreloading.compareAndSet(false, true)) {
                if (adCallback != null) {
                    ComponentError cerror = ComponentError.create(ComponentError.SHOW_FAILED_AD_IS_SHOWING);
                    ComponentContext flowContext = new ComponentContext();
                    putRequestId(flowContext, biddingRequestId);
                    onAdError(flowContext, cerror);
                }
                return;
            }
            startWatchdog();

            Iterator<AdSession> iterator = sessionQueue.iterator();
            AdSession targetSession = null;
            boolean hasUnreadyMatchingSession = false;
            // In bidding mode, only sessions whose context carries the same biddingRequestId
            // count, and unready matches are left in the queue. In waterfall mode, the first ready
            // session wins, and unready sessions whose load has finished are reported through
            // SessionMarker and removed as the scan passes them.
            while (iterator.hasNext()) {
                AdSession session2 = iterator.next();
                if (session2 == null) {
                    iterator.remove();
                    continue;
                }

                if (!isBiddingRequestIdNull) {
                    // With requestId (Header Bidding): Match requestId
                    boolean isIdMatch = session2.flow != null && session2.flow.flowContext != null
                            && TextUtils.equals(biddingRequestId, getIds(session2.flow.flowContext).getBiddingRequestId());
                    if (isIdMatch) {
                        if (AdResponseValidator.isSessionReady(session2)) {
                            targetSession = session2;
                            break;
                        }
                        // Set even if a ready match with the same id appears later in the queue.
                        // The check below runs before targetSession is used, so an earlier unready
                        // match ends the show with MATCH_BUT_NOT_READY.
                        hasUnreadyMatchingSession = true;
                    }
                    continue;
                }

                // No requestId: take the first ready session
                if (AdResponseValidator.isSessionReady(session2)) {
                    targetSession = session2;
                    break;
                } else {
                    VallaniaLog.logDuration(46);
                    // Keeps the fail reason of the last unready session scanned. It becomes the
                    // message of the not-ready error if no session is found.
                    Object tempReasonObj = session2.flow.flowContext.get("lastShowFailReason");
                    if (tempReasonObj != null) {
                        lastShowFailReason = tempReasonObj.toString();
                    }
                    if ("finish".equals((String) session2.flow.flowContext.get("load_campaign_status"))) {
                        SessionMarker.reportUnreadySession(session2, showId);
                        iterator.remove();
                    }
                }
            }

            // 有匹配 session 但未就绪
            if (hasUnreadyMatchingSession) {
                // Releases the lock before reporting, because no preload task is started on this
                // path.
                cancelWatchdog();
                isShowPreloading.set(false);
                if (adCallback != null) {
                    ComponentError cerror = ComponentError.create(ComponentError.SHOW_FAILED_AD_MATCH_BUT_NOT_READY);
                    ComponentContext flowContext = new ComponentContext();
                    putRequestId(flowContext, biddingRequestId);
                    onAdError(flowContext, cerror);
                }
                return;
            }

            VallaniaLog.logDuration(47);

            // rspCalled is shared with the task. If executeIO accepts the task and rspCalled is
            // still false, the task now owns the lock and this method returns. If submission
            // fails, or the flag is already set, the code below treats the call as having no ad.
            AtomicBoolean rspCalled = new AtomicBoolean(false);
            boolean isSubmitSuccess = ThreadPoolManager.executeIO(
                    (Runnable) new ShowPreloadTask(this, rspCalled, targetSession, biddingRequestId, showId, lastShowFailReason)
            );
            if (isSubmitSuccess && !rspCalled.get()) {
                return;
            }

            // 提交失败或 rspCalled 已置位时，按无广告处理
            cancelWatchdog();
            isShowPreloading.set(false);
            if (adCallback != null) {
                // The custom message falls back to "No ad available" when no unready session
                // supplied a reason.
                ComponentError cerror = ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_AD_NOT_READY,
                        lastShowFailReason != null ? lastShowFailReason : "No ad available");
                ComponentContext flowContext = new ComponentContext();
                putRequestId(flowContext, biddingRequestId);
                onAdError(flowContext, cerror);
            }
            // Recovery bookkeeping runs only in waterfall mode. A bidding show targets one
            // specific request, so it does not trigger it.
            if (isBiddingRequestIdNull) {
                if (this.adModel != null && this.adModel.getUnitId() != null) {
                    sessionRecovery.handleNoAd(this.adModel.getUnitId(), false, "AdShow");
                }
            }
        } catch (Throwable e) {
            // Catches Throwable, not just Exception, so even an Error releases the lock instead of
            // leaving show blocked until the watchdog fires.
            cancelWatchdog();
            isShowPreloading.set(false);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AdController] show Failed: ", e));
        }
    }

    /**
     * Checks if a specific ad session is ready to be shown.
     *
     * @param extraIds Optional ids; a biddingRequestId selects Header Bidding Mode, otherwise Waterfall Mode.
     *
     * @return true if a matching ready session exists.
     */
    public final boolean isReady(DravivanIds extraIds) {
        // UnitId 不一致时直接返回 false
        if (extraIds != null) {
            // A conflicting unit id gives false immediately, with no tracking and no recovery. A
            // missing id on either side does not count as a conflict.
            String localUnitId = (this.adModel != null) ? this.adModel.getUnitId() : null;
            if (!TextUtils.isEmpty(extraIds.getUnitId()) && !TextUtils.isEmpty(localUnitId) && !TextUtils.equals(localUnitId, extraIds.getUnitId())) {
                return false;
            }
        }

        // Null ids or an empty biddingRequestId select waterfall mode. A non-empty one selects
        // bidding mode, which accepts only a ready session carrying exactly that id.
        boolean isBiddingRequestIdNull = extraIds == null || TextUtils.isEmpty(extraIds.getBiddingRequestId());

        AdSession targetSession = null;
        if (!isBiddingRequestIdNull) {
            // With requestId: Match exactly that session
            String biddingRequestId = extraIds.getBiddingRequestId();
            for (AdSession session2 : sessionQueue) {
                if (session2 != null && AdResponseValidator.isSessionReady(session2)) {
                    boolean isIdMatch = session2.flow != null && session2.flow.flowContext != null &&
                            TextUtils.equals(biddingRequestId, getIds(session2.flow.flowContext).getBiddingRequestId());
                    if (isIdMatch) {
                        targetSession = session2;
                        break;
                    }
                }
            }
        } else {
            // Without requestId: Find any ready session
            targetSession = findReadySession();
        }

        // Force recovery is tried only in waterfall mode, only when enableForceRecovery is 1, and
        // only when nothing ready was found. For example, with null ids, setting 1 and an empty
        // queue, forceRecover runs and the queue is scanned again from the head.
        boolean tryRecovery = isBiddingRequestIdNull && (SettingsHolder.INSTANCE.response.enableForceRecovery == 1 && targetSession == null);
        boolean isForced = false;
        if (tryRecovery) {
            if (this.adModel != null && this.adModel.getUnitId() != null) {
                // Recover sessions from the database, then search again
                isForced = sessionRecovery.forceRecover(this.adModel.getUnitId(), "force_recovery_isready");
                targetSession = findReadySession();
            }
        }

        boolean isReady = targetSession != null;

        // The found session's context is attached so the isReady event carries its ids. When
        // nothing is ready, the event is built with a null context.
        ComponentContext trackContext = targetSession != null && targetSession.flow != null
                ? targetSession.flow.flowContext : null;
        TrackEventData trackEvent = new TrackEventData(trackContext, "isReady")
                .putData("is_ready", isReady);

        TrackManager.getInstance().track(trackEvent);

        // Reports the no-ad outcome to recovery, passing whether a forced recovery ran, but only
        // in waterfall mode and only with a known unit id.
        if (!isReady && isBiddingRequestIdNull && this.adModel != null && this.adModel.getUnitId() != null) {
            sessionRecovery.handleNoAd(this.adModel.getUnitId(), isForced, "isReady");
        }

        return isReady;
    }

    /**
     * Returns the first ready session from the head, so the latest load beats older loads and
     * recovered sessions at the tail. Null entries are skipped but not removed.
     */
    public final AdSession findReadySession() {
        for (AdSession session2 : sessionQueue) {
            if (session2 != null && AdResponseValidator.isSessionReady(session2))
                return session2;
        }
        return null;
    }

    /**
     * Only "custom_obtain_current_ad_sessions" is answered: the response-id list goes to the
     * supplied ApiResultCallback. Other events are ignored. A null eventType makes the string
     * switch throw a NullPointerException, which the catch logs.
     */
    @Override
    public final void onCustomEvent(String eventType, Object data) {
        try {
            switch (eventType) {
                case "custom_obtain_current_ad_sessions":
                    if (data instanceof ApiResultCallback) {
                        ((ApiResultCallback) data).onResult(getResponseIds());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdController] onCustomEvent Exception: ", e));
        }
    }

    /**
     * Nothing is done on prepare. Readiness is checked later through AdResponseValidator when
     * isReady or show scans the queue.
     */
    @Override
    public final void onAdPrepared(ComponentContext flowContext) {

    }

    /**
     * A null context counts as a non-auto load, so a developer load is released. A context without
     * is_auto_load yields null, which leaves isLoading unchanged and skips the callback.
     */
    @Override
    public final void onAdComplete(ComponentContext flowContext) {

        Boolean isAutoAd;
        if (flowContext == null) {
            isAutoAd = false;
        } else {
            isAutoAd = (Boolean) flowContext.get("is_auto_load");
        }

        // 开发者调用 load 的非自动加载完成后，重置加载标记
        if (isDevCall && isAutoAd != null && !isAutoAd) {
            isLoading.set(false);
        }
        try {
            Pair<AdResponse, String> adResponseAndCacheInfo = AdResponseValidator.getAdResponseAndSource(flowContext);
            String currentAdCacheSource = adResponseAndCacheInfo.second;
            DravivanIds ids = getIds(flowContext);

            // "network" marks the ids as not cached. "cached" and "memory" both mark them as
            // cached. Any other source leaves the cache flag as getIds produced it.
            if (currentAdCacheSource.equals("network")) {
                ids.setCache(false);
            } else if (currentAdCacheSource.equals("cached")) {
                ids.setCache(true);
            } else if (currentAdCacheSource.equals("memory")) {
                ids.setCache(true);
            }

            AdCallback p = callback;
            VallaniaLog.logDuration(42);
            // Only a developer-started, non-auto load reaches the callback and the completion
            // tracking. Auto loads complete without notifying the developer.
            if (p != null && isDevCall && isAutoAd != null && !isAutoAd) {
                p.onAdComplete(ids);
                VallaniaLog.logDuration(43);
                BaseAdController.trackAdComplete(adResponseAndCacheInfo.first, flowContext, currentAdCacheSource);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdController] onAdComplete Failed: ", e));
        }
    }

    /**
     * Clears adShown and the preloading lock before the base handler runs, so a show issued from
     * the developer's close callback is not rejected.
     */
    @Override
    public final void onAdClosed(ComponentContext flowContext) {
        adShown = false;

        cancelWatchdog();
        isShowPreloading.set(false);

        super.onAdClosed(flowContext);
    }

    /**
     * Forwarded with the ids from the flow context. Nothing happens without a callback.
     */
    @Override
    public final void onAdClick(ComponentContext flowContext) {
        AdCallback p = callback;
        if (p != null) {
            p.onAdClick(getIds(flowContext));
        }
    }

    /**
     * The preloading lock is released and adShown is set before the base show-start handling. From
     * here on, show() is refused by the adShown check until onAdClosed.
     */
    @Override
    public final void onAdShowStart(ComponentContext flowContext) {
        cancelWatchdog();
        isShowPreloading.set(false);
        adShown = true;

        super.onAdShowStart(flowContext);
    }

    /**
     * Only callbacks implementing AdShowErrorCallback receive video completion. Plain AdCallback
     * users get nothing.
     */
    @Override
    public final void onVideoComplete(ComponentContext context) {
        AdCallback p = callback;
        if (p != null && p instanceof AdShowErrorCallback) {
            ((AdShowErrorCallback) p).onVideoComplete(getIds(context));
        }
    }

    /**
     * Runs only for RewardAdCallback. adType falls back to 0 and unitId to "" when unknown, and
     * the reward name and amount come from that unit's settings. The reward is valid only when the
     * context holds a Boolean reward_available. For example, true with reward name "coin" and
     * amount 10 gives DravivanRewardInfo(true, "coin", "10"), which is stored as reward_info. Any
     * exception delivers an invalid reward. The tracking call runs after whichever branch was
     * taken.
     */
    @Override
    public final void onAdReward(ComponentContext context) {
        AdCallback p = callback;
        if (p instanceof RewardAdCallback) {
            RewardAdCallback p_reward = (RewardAdCallback) p;

            DravivanIds ids = getIds(context);

            int adType = 0;
            String unitId = "";
            try {
                if (this.adModel != null) {
                    adType = this.adModel.adType;
                }
                if (!TextUtils.isEmpty(ids.getUnitId())) {
                    unitId = ids.getUnitId();
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdController] getAdTypeAndUnitId Exception: ", e));
            }

            AdUnitSetting adUnitSetting = AdSettings.INSTANCE.getAdUnitSetting(AdType.fromValue(adType), unitId);
            // 直接根据 reward_available 判定 isRewardValid
            boolean isRewardValid = false;
            try {
                if (context != null && context.get("reward_available") instanceof Boolean) {
                    isRewardValid = (Boolean) context.get("reward_available");
                    DravivanRewardInfo rewardInfo = new DravivanRewardInfo(isRewardValid,
                            adUnitSetting.rewardName, String.valueOf(adUnitSetting.rewardAmount));
                    context.put("reward_info", rewardInfo);
                    p_reward.onAdReward(ids, rewardInfo);
                } else {
                    p_reward.onAdReward(ids, new DravivanRewardInfo(isRewardValid, adUnitSetting.rewardName, String.valueOf(adUnitSetting.rewardAmount)));
                }
            } catch (Exception e) {
                p_reward.onAdReward(ids, new DravivanRewardInfo(false, adUnitSetting.rewardName, String.valueOf(adUnitSetting.rewardAmount)));
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdController] rewardAdClose Exception: ", e));
            }

            TrackingApiProvider.track(context, "trackAdReward");
        }
    }

    @Override
    public final void onEndCardShow(ComponentContext context) {
        AdCallback p = callback;
        if (p != null && p instanceof AdShowErrorCallback) {
            ((AdShowErrorCallback) p).onEndCardShow(getIds(context));
            TrackManager.getInstance().track(new TrackEventData(context, "endcard_show_callback").putData("endcard_show_time", System.currentTimeMillis()));
        }

        try {
            String requestId = context == null ? null : (String) context.get("biddingRequestId");
            boolean needAutoLoad = AdResponseValidator.shouldAutoLoad(context, requestId,
                    DravivanConstant.AUTO_LOAD_TRIGGER_ENDCARD_SHOW,
                    autoLoadCount, lastAutoLoadTime);
            if (needAutoLoad) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] start autoLoad: onEndCardShow");
                startLoad(null, null, true);
                lastAutoLoadTime = SystemClock.elapsedRealtime();
            }

            // Endcard type values default to 0 when missing or not Integer, so the tracking below
            // always sends a number.
            int endcardType = 0;
            if (context != null && context.get("endcard_type") instanceof Integer) {
                endcardType = (int) context.get("endcard_type");
            }
            int endcardWebViewType = 0;
            if (context != null && context.get("endcard_webview_type") instanceof Integer) {
                endcardWebViewType = (int) context.get("endcard_webview_type");
            }
            TrackManager.getInstance().track(
                    new TrackEventData(context, "endcard_show")
                            .putData("endcard_show_time", System.currentTimeMillis())
                            .putData("endcard_type", endcardType)
                            .putExtraData("endcard_webview_type", endcardWebViewType)
            );
            TrackManager.getInstance().track(
                    new TrackEventData(context, "2000144")
                            .putData("endcard_show_time", System.currentTimeMillis())
                            .putData("endcard_type", endcardType)
            );


        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdController] onEndCardShow Failed: ", e));
        }
    }

    /**
     * Forwarded only to AdShowErrorCallback implementers, with ids from the context.
     */
    @Override
    public final void onAdSkip(ComponentContext context) {
        AdCallback p = callback;
        if (p != null && p instanceof AdShowErrorCallback) {
            ((AdShowErrorCallback) p).onAdSkip(getIds(context));
        }
    }

    /**
     * Releases the lock only for a cancel after logShowingAd set isShowPhase on this context, or
     * when no context is given. A cancel during preloading leaves the lock to the preload path or
     * the watchdog.
     */
    @Override
    public final void onShowCancel(ComponentContext context) {
        // 仅在 show 预加载进行中时处理
        if (!isShowPreloading.get()) {
            return;
        }

        // 上下文为空时直接重置
        if (context == null) {
            cancelWatchdog();
            isShowPreloading.set(false);
            return;
        }

        Boolean isShowPhase = (Boolean) context.get("isShowPhase");
        if (Boolean.TRUE.equals(isShowPhase)) {
            cancelWatchdog();
            isShowPreloading.set(false);
        }
    }

    /**
     * A null adResponse throws inside the try and is logged as a failure of this log call; nothing
     * propagates.
     */
    public static void logTemplateStyleLoad(AdResponse adResponse, boolean success, long costMs) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] template style load finished, success = " + success
                    + ", hasTemplateStyleUrl = " + (!TextUtils.isEmpty(adResponse.getTemplateStyleUrl()))
                    + ", templateStyleId = " + adResponse.getTemplateStyleId()
                    + ", duration = " + costMs);
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AdController] logTemplateStyleLoad Failed: ", throwable));
        }
    }

    public static void logShowPreload(ShowResult result, long costMs) {
        try {
            // Success means the result carries a session. A null result logs success and recovered
            // as false and an empty session id.
            boolean success = result != null && result.session != null;
            boolean recovered = result != null && result.recovered;
            String sessionId = success ? result.session.sessionId : "";
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] show preload finished, success = " + success
                    + ", recovered = " + recovered
                    + ", duration = " + costMs
                    + ", sessionId = " + sessionId);
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AdController] logShowPreload Failed: ", throwable));
        }
    }

    public static void logShowingAd(AdSession session2) {
        // Needs a session with a non-null flow and context. It copies current_ad into show_ad and
        // sets isShowPhase, which lets onShowCancel release the lock, before running the "show"
        // scene.
        ComponentContext flowContext = session2.flow.flowContext;
        String currentAdId = (String) flowContext.get("current_used_ad_id");
        String currentAdSource = (String) flowContext.get("current_used_ad_source");
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Showing ad: " + currentAdId + " (source: " + currentAdSource + ")");
        flowContext.put("show_ad", flowContext.get("current_ad"));
        AdFlowManager flow = session2.flow;
        flow.flowContext.put("isShowPhase", Boolean.TRUE);
        flow.executeSceneById("show");
    }

    /**
     * 确定要展示的广告会话
     *
     * @param anchorSession    show() 阶段找到的会话，可能为 null
     * @param biddingRequestId 请求 ID，非空时不做数据库恢复
     * @return ShowResult 实例，若无可显示的会话则 session 为 null
     */
    public final ShowResult showSession(AdSession anchorSession, String biddingRequestId) {
        // An already ready anchor is returned as is, with recovered false. Otherwise, in waterfall
        // mode, force recovery may run before the queue is searched again from the head. The
        // recovered flag carries forceRecover's result so onShowPreloadFinished can pass it to
        // handleNoAd. Any Throwable gives an empty result.
        if (AdResponseValidator.isSessionReady(anchorSession)) {
            return new ShowResult(anchorSession, false);
        }
        // 有 requestId 但未就绪：直接返回，不触发 DB 恢复
        if (!TextUtils.isEmpty(biddingRequestId)) {
            return new ShowResult(null, false);
        }

        boolean recovered = false;
        try {
            // With enableForceRecovery not 1, the database is skipped and only sessions already
            // queued are considered.
            if (SettingsHolder.INSTANCE.response.enableForceRecovery == 1) {
                VallaniaLog.logDuration(48);
                if (this.adModel != null && this.adModel.getUnitId() != null) {
                    recovered = sessionRecovery.forceRecover(this.adModel.getUnitId(), "force_recovery_show");
                    VallaniaLog.logDuration(49);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] show, not open forceShowFromDB");
            }

            AdSession session2 = findReadySession();
            VallaniaLog.logDuration(50);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] show preload, find session after force_recovery_show, session = " + session2);
            if (session2 == null) {
                return new ShowResult(null, recovered);
            }
            return new ShowResult(session2, recovered);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [AdController] resolveShowSession Failed: ", e));
            return new ShowResult(null, false);
        }
    }

    /**
     * 预加载单个会话的资源（hybrid 模板和模板样式）
     *
     * @param session2 要预加载的会话
     * @return 会话无效时返回 false，否则返回 true
     */
    public final boolean preloadSession(AdSession session2) {
        // 前置验证：检查 session2 的基本状态
        if (session2 == null) {
            return false;
        }

        // 验证 flow、flowContext 和 adResponse
        ComponentContext flowContext;
        // A session is preloaded only if it has a flow, a flow context and an ad response. Any
        // exception during these checks counts as invalid and returns false.
        AdResponse adResponse;
        try {
            if (session2.flow == null) {
                return false;
            }
            flowContext = session2.flow.flowContext;
            if (flowContext == null) {
                return false;
            }
            adResponse = AdResponseValidator.getAdResponse(session2);
            if (adResponse == null) {
                return false;
            }
            // 更新 flowState
            session2.flow.flowState = getFlowIndex();
        } catch (Throwable e) {
            return false;
        }

        // 登记已下载解压的视频 hybrid 模板
        try {
            // Unzipped templates are registered by URL in HybridResourceCache, but only when no
            // entry exists yet and the unzipped directory contains index.html. Templates never
            // downloaded or unzipped are not registered here.
            if (adResponse.getHybridTemplate() != null && !TextUtils.isEmpty(adResponse.getHybridTemplate().htmlZipUrl)) {
                HybridResourceCache resourceCache = HybridResourceCache.INSTANCE;
                String htmlZipUrl = adResponse.getHybridTemplate().htmlZipUrl;
                if (!TextUtils.isEmpty(htmlZipUrl) && resourceCache.cachedFiles.get(htmlZipUrl) == null) {
                    File dir = DownloadCache.getUnzippedDir(htmlZipUrl);
                    if (dir != null && new File(dir, "index.html").exists()) {
                        resourceCache.cachedFiles.put(htmlZipUrl, dir);
                    }
                }
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AdController] preload video hybrid Failed: ", e));
        }
        // 登记已下载解压的 endcard hybrid 模板
        try {
            // Each endcard template is registered the same way, keyed by its html URL. Null
            // templates and empty URLs are skipped.
            if (adResponse.getEcTemplates() != null && !adResponse.getEcTemplates().isEmpty()) {
                for (int i = 0; i < adResponse.getEcTemplates().size(); i++) {
                    HtmlTemplate ecTemplate = adResponse.getEcTemplates().get(i);
                    if (ecTemplate != null) {
                        HybridResourceCache resourceCache = HybridResourceCache.INSTANCE;
                        String zipUrl = ecTemplate.html;
                        if (!TextUtils.isEmpty(zipUrl) && resourceCache.cachedFiles.get(zipUrl) == null) {
                            File dir = DownloadCache.getUnzippedDir(zipUrl);
                            if (dir != null && new File(dir, "index.html").exists()) {
                                resourceCache.cachedFiles.put(zipUrl, dir);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AdController] preload endcard hybrid Failed: ", e));
        }
        // 加载模板样式
        long templateStyleLoadStart = SystemClock.elapsedRealtime();
        boolean templateStyleLoadSuccess = false;
        try {
            // On failure, template_style is not written and success stays false. The finally block
            // logs the elapsed time either way.
            flowContext.put("template_style", TemplateStyleManager.INSTANCE.loadTemplateStyle(adResponse));
            templateStyleLoadSuccess = true;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] loadTemplateStyleForShow Failed: " + e);
        } finally {
            long costMs = SystemClock.elapsedRealtime() - templateStyleLoadStart;
            logTemplateStyleLoad(adResponse, templateStyleLoadSuccess, costMs);
        }

        // Template registration and style loading failures are only logged. The result is false
        // only when the session failed validation.
        return true;
    }

    /**
     * show 预加载结束后的处理：会话就绪则开始展示，否则回调无广告错误
     *
     * @param result           预加载得到的结果
     * @param failReason       无广告时回调的错误信息，null 时使用默认信息
     * @param biddingRequestId 请求 ID
     */
    public final void onShowPreloadFinished(ShowResult result, String failReason, String biddingRequestId) {
        // Readiness is checked again because time has passed since show() picked the session. On
        // success, the show scene starts and the session is removed from the queue so it cannot be
        // shown twice. The lock stays held until onAdShowStart, an error, a cancel or the watchdog
        // releases it.
        try {
            if (result != null && result.session != null && AdResponseValidator.isSessionReady(result.session)) {
                VallaniaLog.logDuration(51);
                logShowingAd(result.session);
                sessionQueue.remove(result.session);
            } else {
                // The failure path matches show(): release the lock, send a not-ready error with
                // the given or default reason, and in waterfall mode report no-ad with the
                // recovered flag.
                cancelWatchdog();
                isShowPreloading.set(false);
                AdCallback adCallback = callback;
                boolean isBiddingRequestIdNull = TextUtils.isEmpty(biddingRequestId);

                if (adCallback != null) {
                    ComponentContext f = new ComponentContext();
                    putRequestId(f, biddingRequestId);
                    onAdError(f, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_AD_NOT_READY,
                            failReason != null ? failReason : "No ad available"));
                }
                if (isBiddingRequestIdNull && this.adModel != null && this.adModel.getUnitId() != null) {
                    sessionRecovery.handleNoAd(this.adModel.getUnitId(), result != null && result.recovered, "AdShow");
                }
            }
        } catch (Throwable e) {
            cancelWatchdog();
            isShowPreloading.set(false);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AdController] onShowPreloadFinished Failed: ", e));
        }
    }

    // the same calls under the names the ad facades use
    public final void loadAdWithExtras(Map extraMap) {
        load(extraMap);
    }

    /**
     * A developer load of the ad a bid token names: tracked like load(), and started unless the
     * load preconditions (or a ready ad) stop it.
     */
    public final void loadByBid(String bidToken, Map extraMap) {
        // Unlike load(), cleanQueue is not run first, and the bid token is passed to both
        // isReadyAny and startLoad.
        isDevCall = true;
        try {
            prepareLoad(extraMap);
            if (!isReadyAny(bidToken, true)) {
                startLoad(bidToken, extraMap, false);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdController] loadByBid Failed: ", e));
        }
    }

    public final void show() {
        // An empty DravivanIds passes show()'s null check. show(null) instead fails with
        // SHOW_FAILED_DRAVIVAN_IDS_NULL.
        show(new DravivanIds());
    }

    public final boolean checkReady() {
        // Null ids mean waterfall mode, so force recovery and no-ad handling can run.
        return isReady(null);
    }

    public final void setAdType(int muteState) {
        // The value is passed to setMuteState. No ad type field is changed here.
        setMuteState(muteState);
    }
}
