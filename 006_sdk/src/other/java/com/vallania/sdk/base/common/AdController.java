/*
 * Keeps the load sessions of one ad unit and drives them from load to show. Each load makes an
 * AdSession with a fresh FlowContext, pushes it onto the head of a concurrent deque and starts its
 * flow. Sessions rebuilt from stored AdResponses are appended at the tail. showAd scans the deque
 * from the head, shows the first ready session and drops finished sessions that are not ready; if
 * none is ready it tries a recovery fallback and then reports a failure. The flow calls back into
 * the on* methods, which forward to the developer AdCallbacks, record tracking events and may
 * start auto-loads that share the autoLoadCount and lastAutoLoadTime state.
 */
package com.vallania.sdk.base.common;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.ads.interstitialads.AdErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.util.SessionUtil;
import com.vallania.sdk.base.manager.TimeManager;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.callbacks.AdCallbacks;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.controller.BaseAdController;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;

public final class AdController extends BaseAdController {
    /**
     * Manual and auto loads are added at the head and recovered sessions at the tail, so the
     * head-first scans in showAd and findReadySession reach the newest loads before recovered
     * ones. The concurrent deque lets the loops remove entries while other callers add sessions.
     */
    public final ConcurrentLinkedDeque<AdSession> sessionQueue = new ConcurrentLinkedDeque<>();

    /**
     * Built from this controller in the constructor. It runs init-time recovery, reports the
     * force_recovery_show flag and is asked to recover after a failed show.
     */
    public final RecoveryManager flowState;

    /**
     * Copied into each session's flowManager.retryCount by setPriority and recoverSession; loadAd
     * does not copy it.
     */
    public int priority;

    public AdCallbacks callbacks;

    /**
     * Gates the developer onAdComplete and onAdError callbacks, and whether the load callbacks
     * clear loadInProgress.
     */
    public boolean autoLoadEnabled;

    /**
     * Passed with lastAutoLoadTime to SessionUtil.shouldAutoLoad each time a show, close or
     * end-card event asks whether to auto-load.
     */
    public final AtomicInteger autoLoadCount = new AtomicInteger(0);

    /**
     * Set to SystemClock.elapsedRealtime() just after each auto-load this class starts; 0 until
     * the first one.
     */
    public volatile long lastAutoLoadTime = 0;

    /**
     * Set only by manual loads, and cleared by onLoadSuccess or onLoadFailed only when
     * autoLoadEnabled is true.
     */
    public volatile boolean loadInProgress = false;

    /**
     * True between onAdShown and onAdClosed; while true, showAd reports SHOW_FAILED_AD_IS_SHOWING
     * and shows nothing.
     */
    public volatile boolean isAdShowing = false;


    public AdController(String adUnitId) {

        super(adUnitId);

        // Created before the try block because the recovery step below calls into it.
        this.flowState = new RecoveryManager(this);

        try {

            // Recovery runs only when recoverOnInit is exactly 1 and the base class's adFlow has
            // an ad unit id. A failure is logged and the constructor still returns normally.
            if (SdkSettings.instance.globalConfig.recoverOnInit != 1) {
                VallaniaLog.log(CUSTOM, "    >> [AdController] not recovery when controller init");
            } else if (adFlow != null && adFlow.getAdUnitId() != null) {
                this.flowState.executeSceneById(adFlow.getAdUnitId());
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, "    >> [AdController] Database recovery failed in init", e);
        }
    }


    /**
     * Updates the sessions already in the queue as well as the field. Sessions that loadAd adds
     * later keep whatever retryCount their flowManager starts with.
     */
    public final void setPriority(int priority) {
        this.priority = priority;
        for (AdSession session : sessionQueue) {
            if (session.flowManager != null) {
                session.flowManager.retryCount = priority;
            }
        }
    }


    /**
     * For a manual load (autoLoad false) this marks loadInProgress and copies the current_ad of
     * the first ready session into the new context under memory_cache_ad. An auto load skips both
     * steps and is tracked through trackLoad instead. Any exception is logged and not rethrown.
     */
    public final void loadAd(String bidToken, Map<String, String> extraMap, boolean autoLoad) {
        if (!autoLoad) {
            loadInProgress = true;
        }

        FlowContext initialContext = new FlowContext();
        try {
            if (!autoLoad) {
                AdSession readySession = findReadySession();
                if (readySession != null && readySession.flowManager != null
                        && readySession.flowManager.adFlowContext != null) {
                    FlowContext flowContext = readySession.flowManager.adFlowContext;
                    initialContext.put("memory_cache_ad", flowContext.get("current_ad"));
                }
            }

            // The random id becomes adSessionId in the context; onLoadFailed reads it back as the
            // tracked session id.
            AdSession session = new AdSession(this, UUID.randomUUID().toString());
            initialContext.put("bidToken", bidToken);
            initialContext.put("adSessionId", session.sessionId);
            // Measured in elapsedRealtime milliseconds; onLoadSuccess and onLoadFailed subtract it
            // from the current time to report the load duration.
            initialContext.put("loadStartTime", SystemClock.elapsedRealtime());
            // Starts at "init". showAd and cleanQueue remove an unready session only once this key
            // reads "finish".
            initialContext.put("load_campaign_status", "init");
            initialContext.put("extraMap", extraMap);
            initialContext.put("is_auto_load", autoLoad);

            // The session joins the queue before its flow starts, so a findReadySession or showAd
            // call during the flow can already see it.
            sessionQueue.addFirst(session);

            // The context and the flowManager are linked both ways before startFlow, so the flow
            // starts with a context that already holds the keys above.
            session.flowManager.adFlowContext = initialContext;
            initialContext.flowManager = session.flowManager;
            session.flowManager.defaultAdModel = adFlow;
            session.flowManager.startFlow();
            if (autoLoad) {
                trackLoad(initialContext);
            }

        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, AdErrorFormatter.format("    >> [AdController] loadAd Failed: ", e));
        }
    }

    /**
     * Sends a "load" event whose unit_id is the empty string when dravivanIds is null, with
     * is_dev_call fixed to false.
     */
    public final void trackLoad(FlowContext flowContext) {
        TrackEventData event = new TrackEventData("load", flowContext);
        if (adFlow != null) {
            event.adUnitId = adFlow.getAdUnitId();
        }
        TrackManager.getInstance().track(event.putData("unit_id", dravivanIds == null ? "" : dravivanIds.getUnitId())
                .putData("is_dev_call", Boolean.FALSE));
    }


    public final void showAd() {

        AdCallbacks callbacks = this.callbacks;

        try {

            TrackManager.getInstance().track(new TrackEventData("show", null).putData("unit_id", dravivanIds == null ? "" : dravivanIds.getUnitId()));

            // This early return needs a non-null callback. With no callback set, the uninitialized
            // check is passed over and showing continues.
            if (!VallaNiaAds.isSdkInitialized() && callbacks != null) {
                onShowFailed(ComponentError.create(ComponentError.SHOW_FAILED_SDK_NOT_INITIALIZED), null);
                return;
            }

            Iterator<AdSession> iterator = sessionQueue.iterator();
            String lastShowFailReason = null;

            //if is showing ad, disallow to show now
            if (isAdShowing) {
                if (callbacks != null) {
                    onShowFailed(ComponentError.create(ComponentError.SHOW_FAILED_AD_IS_SHOWING), null);
                }
                return;
            }

            // Null sessions are dropped. The first ready session is shown, removed, and ends the
            // call. Unready sessions with status "finish" are removed, and those still loading
            // stay. Example: queue [A loading, B finished but not ready, C ready] keeps A, removes
            // B, then shows and removes C.
            while (iterator.hasNext()) {
                AdSession session = iterator.next();
                if (session == null) {
                    iterator.remove();
                    continue;
                }
                boolean isReady = SessionUtil.isReady(session);
                if (isReady) {
                    showSession(session);
                    iterator.remove();
                    return;
                } else {
                    // Each unready session that holds a reason overwrites the previous one, so the
                    // message reported is from the last such session reached, the one nearest the
                    // tail.
                    Object shootFromMain = session.flowManager.adFlowContext.get("lastShowFailReason");
                    if (shootFromMain != null) {
                        lastShowFailReason = shootFromMain.toString();
                    }

                    String campaignStatus = (String) session.flowManager.adFlowContext.get("load_campaign_status");
                    if ("finish".equals(campaignStatus)) {
                        iterator.remove();
                    }
                }
            }

            // The fallback needs forceShowFromDb equal to 1 and an ad unit id. It reads the
            // force_recovery_show flag, which is passed to triggerRecovery below, and scans the
            // queue again for a ready session.
            boolean isOpenForceShow = SdkSettings.instance.globalConfig.forceShowFromDb == 1;
            boolean forceRecoveryShow = false;
            if (isOpenForceShow && adFlow != null && adFlow.getAdUnitId() != null) {
                forceRecoveryShow = flowState.isFlagEnabled(adFlow.getAdUnitId(), "force_recovery_show");
                AdSession session = findReadySession();
                VallaniaLog.log(CUSTOM, "    >> [AdController] show, find session after force_recovery_show, session = " + session);
                if (null != session) {
                    showSession(session);
                    sessionQueue.remove(session);
                    return;
                }
            } else if (!isOpenForceShow) {
                VallaniaLog.log(CUSTOM, "    >> [AdController] show, not open forceShowFromDB");
            }

            // show failed
            if (callbacks != null) {
                // Uses "No ad available" when no unready session recorded a lastShowFailReason.
                onShowFailed(ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_AD_NOT_READY, lastShowFailReason == null ? "No ad available" : lastShowFailReason), null);
            }

            if (adFlow != null && adFlow.getAdUnitId() != null) {
                // Runs after the failure has been reported, under the scene name "AdShow".
                flowState.triggerRecovery(adFlow.getAdUnitId(), "AdShow", forceRecoveryShow);
            }

        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, AdErrorFormatter.format("    >> [AdController] show Failed: ", e));
        }
    }

    /**
     * Static, so it uses only the session passed in. It copies current_ad into show_ad and then
     * runs the flow's "show" scene, so show_ad holds the ad chosen at the moment of showing.
     */
    public static void showSession(AdSession session) {
        FlowContext flowContext = session.flowManager.adFlowContext;
        String usedId = (String) flowContext.get("current_used_ad_id");
        String usedSource = (String) flowContext.get("current_used_ad_source");
        VallaniaLog.log(CUSTOM, "Showing ad: " + usedId + " (source: " + usedSource + ")");
        flowContext.put("show_ad", flowContext.get("current_ad"));
        session.flowManager.executeSceneById("show");
    }


    public final void onAdShown(FlowContext flowContext) {
        // Set before anything else, so a showAd call arriving during this callback already sees an
        // ad on screen.
        isAdShowing = true;
        if (callbacks != null) {
            callbacks.onAdShow(dravivanIds);
            TrackManager.getInstance().track(new TrackEventData("imp_callback", flowContext));
        }
        try {
            // The auto-load is started before lastAutoLoadTime is refreshed, so loadAd runs with
            // the previous timestamp still in place.
            if (SessionUtil.shouldAutoLoad(adUnitConfig, DravivanConstant.AUTO_LOAD_TRIGGER_SHOW, autoLoadCount, lastAutoLoadTime)) {
                VallaniaLog.log(CUSTOM, "    >> [AdController] start autoLoad: onAdShow");
                loadAd(null, null, true);
                lastAutoLoadTime = SystemClock.elapsedRealtime();
            }
            VallaniaLog.log(CUSTOM, "    >> [AdController] start auto ad loading");
            // The "imp" event is tracked whether or not callbacks are set; "imp_callback" is
            // tracked only when they are.
            TrackManager.getInstance().track(new TrackEventData("imp", flowContext));
            String apiName = "trackAdImpression";
            TrackImpressionCallback impressionCallback = new TrackImpressionCallback(flowContext);
            if (flowContext == null && TextUtils.isEmpty(apiName)) {
                return;
            }
            // The impression call goes through ApiRegistry as an expression string, and its result
            // goes to TrackImpressionCallback built from the same context.
            ApiCallConfig config = new ApiCallConfig("@{Tracking.trackAdImpression()}", true);
            ApiRegistry.instance.invokeApi(config, flowContext, impressionCallback);
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, AdErrorFormatter.format("AdShow Failed：", e));
        }
    }

    public final void onAdClosed(FlowContext flowContext) {
        // Cleared before the callback, so the developer can call showAd from onAdClose.
        isAdShowing = false;
        if (callbacks != null) {
            callbacks.onAdClose(dravivanIds);
            TrackManager.getInstance().track(new TrackEventData("ad_close_callback", flowContext));
        }
        // Unlike the show and end-card handlers, this check is not inside a try, so an exception
        // from it or from loadAd reaches the caller.
        if (SessionUtil.shouldAutoLoad(adUnitConfig, DravivanConstant.AUTO_LOAD_TRIGGER_CLOSE, autoLoadCount, lastAutoLoadTime)) {
            VallaniaLog.log(CUSTOM, "    >> [AdController] start autoLoad: onAdClose");
            loadAd(null, null, true);
            lastAutoLoadTime = SystemClock.elapsedRealtime();
        }

        TrackManager.getInstance().track(new TrackEventData("2000152", flowContext).putData("adview_destroy_time", TimeManager.instance.getServerTime()));
    }

    /**
     * showAd passes a null context here. A null error is tracked as code 0 with an empty message;
     * otherwise the message is getMessage(), a space, then getInternalMessage(). The callback
     * event needs callbacks, and show_failed is always tracked.
     */
    public final void onShowFailed(ComponentError error, FlowContext flowContext) {
        if (callbacks != null) {
            callbacks.onShowError(dravivanIds, error);
            TrackManager.getInstance().track(new TrackEventData("show_error_callback", flowContext)
                    .putData("error_code", error == null ? 0 : error.getErrorCode())
                    .putData("error_msg", error == null ? "" : error.getMessage() + " " + error.getInternalMessage()));
        }
        TrackManager.getInstance().track(new TrackEventData("show_failed", flowContext)
                .putData("error_code", error == null ? 0 : error.getErrorCode())
                .putData("error_msg", error == null ? "" : error.getMessage() + " " + error.getInternalMessage()));
    }

    /**
     * Any exception, including a missing result, is caught and only logged, so
     * the developer callback may already have fired.
     */
    public final void onLoadSuccess(FlowContext flowContext) {
        if (autoLoadEnabled) {
            loadInProgress = false;
        }
        try {
            AdCallbacks callbacks = this.callbacks;
            // A null context counts as a manual load. A context without the is_auto_load key
            // yields null, and then no developer callback fires.
            Boolean isAutoCall = flowContext == null ? Boolean.FALSE : (Boolean) flowContext.get("is_auto_load");
            if (callbacks != null && autoLoadEnabled && isAutoCall != null && !isAutoCall) {
                callbacks.onAdComplete(dravivanIds);
            }

            // The second element names where the ad came from. "network" marks the ids as not
            // cached. "cached" and "memory" mark them as cached and tag the event with the
            // response id, but only when dravivanIds is non-null. Any other value changes nothing
            // here and is still recorded as actionName.
            Pair<AdResponse, String> adResponseStringPair = SessionUtil.getLoadResult(flowContext);
            String loadStatus = adResponseStringPair.getSecond();
            TrackEventData loadTrackEventData = new TrackEventData("load_success", flowContext, adResponseStringPair.getFirst());

            if (loadStatus.equals("network")) {
                if (dravivanIds != null) {
                    dravivanIds.setCache(false);
                }
            } else if (loadStatus.equals("cached")) {
                if (dravivanIds != null) {
                    dravivanIds.setCache(true);
                    loadTrackEventData.contentTag = adResponseStringPair.getFirst() == null ? "" : adResponseStringPair.getFirst().getId();
                }
            } else if (loadStatus.equals("memory")) {
                if (dravivanIds != null) {
                    dravivanIds.setCache(true);
                    loadTrackEventData.contentTag = adResponseStringPair.getFirst() == null ? "" : adResponseStringPair.getFirst().getId();
                }
            }
            loadTrackEventData.actionName = loadStatus;
            // flowContext is dereferenced here without a null check, so a null context ends in the
            // catch and the load_success event is not tracked.
            long loadStartTime = flowContext.get("loadStartTime") == null ? 0 : (long) flowContext.get("loadStartTime");

            TrackManager.getInstance().track(loadTrackEventData
                    .putData("campaign_id", adResponseStringPair.getFirst() == null ? "" : adResponseStringPair.getFirst().getId())
                    .putData("duration", loadStartTime <= 0 ? 0 : SystemClock.elapsedRealtime() - loadStartTime));
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, AdErrorFormatter.format("    >> [AdController] onAdComplete Failed: ", e));
        }
    }

    /**
     * Follows the same gating as onLoadSuccess: onAdError fires only when autoLoadEnabled is true
     * and the context marks the load as manual. Unlike onLoadSuccess, this method accepts a null
     * context without throwing.
     */
    public final void onLoadFailed(ComponentError error, FlowContext flowContext) {
        if (autoLoadEnabled) {
            loadInProgress = false;
        }
        try {
            AdCallbacks callbacks = this.callbacks;
            Boolean isAutoCall = flowContext == null ? Boolean.FALSE : (Boolean) flowContext.get("is_auto_load");
            if (callbacks != null && autoLoadEnabled && isAutoCall != null && !isAutoCall) {
                callbacks.onAdError(dravivanIds, error);
            }
            TrackEventData loadFailedTrackEvent = new TrackEventData("load_failed", flowContext);
            if (flowContext != null) {
                loadFailedTrackEvent.sessionId = (String) flowContext.get("adSessionId");
            }
            if (adFlow != null) {
                loadFailedTrackEvent.adUnitId = adFlow.getAdUnitId();
            }
            // A null context or a missing start time gives a duration of 0.
            long loadStartTime = flowContext == null || flowContext.get("loadStartTime") == null ? 0 : (long) flowContext.get("loadStartTime");
            TrackManager.getInstance().track(loadFailedTrackEvent.putData("error_code", error == null ? 0 : error.getErrorCode())
                    .putData("error_msg", error == null ? "" : error.getMessage() + " " + error.getInternalMessage())
                    .putData("duration", loadStartTime <= 0 ? 0 : SystemClock.elapsedRealtime() - loadStartTime));
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, AdErrorFormatter.format("    >> [AdController] onAdError Failed: ", e));
        }
    }

    public final void onEndCardShown(FlowContext flowContext) {
        if (callbacks != null) {
            callbacks.onEndCardShow(dravivanIds);
            TrackManager.getInstance().track(new TrackEventData("endcard_show_callback", flowContext).putData("endcard_show_time", TimeManager.instance.getServerTime()));
        }
        try {
            // Auto-loading is checked with the end-card trigger before the event is tracked. A
            // failure in it skips the tracking below, because both share one try block.
            if (SessionUtil.shouldAutoLoad(adUnitConfig, DravivanConstant.AUTO_LOAD_TRIGGER_ENDCARD_SHOW, autoLoadCount, lastAutoLoadTime)) {
                VallaniaLog.log(CUSTOM, "    >> [AdController] start autoLoad: onEndCardShow");
                loadAd(null, null, true);
                lastAutoLoadTime = SystemClock.elapsedRealtime();
            }
            int endcardOutcome = 0;
            if (flowContext != null) {
                // Unboxes endcard_type. If the key is missing, the cast throws and the handler
                // ends in the catch without tracking the end-card event.
                endcardOutcome = (int) flowContext.get("endcard_type");
            }
            TrackManager.getInstance().track(new TrackEventData("2000144", flowContext).putData("endcard_show_time", TimeManager.instance.getServerTime()).putData("endcard_type", endcardOutcome));
            if (flowContext != null) {
                // Removed after tracking, so the value is tied to this end-card event only.
                flowContext.remove("endcard_type");
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, AdErrorFormatter.format("    >> [AdController] onEndCardShow Failed: ", e));
        }
    }


    /**
     * Gathers distinct response ids in queue order, head first, skipping sessions without a
     * response. An exception returns the ids gathered up to that point.
     */
    public final ArrayList<String> getResponseIds() {
        ArrayList<String> responseIds = new ArrayList<>();
        try {
            for (AdSession session : sessionQueue) {
                AdResponse response = SessionUtil.getResponse(session);
                if (response != null && !responseIds.contains(response.getId())) {
                    responseIds.add(response.getId());
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, AdErrorFormatter.format("    >> [AdController] convertAdSessionToResponseId Exception: ", e));
        }
        return responseIds;
    }


    /**
     * Returns the first ready session from the head, which is the newest manual or auto load
     * before recovered ones, or null when none is ready.
     */
    public final AdSession findReadySession() {
        for (AdSession session : sessionQueue) {
            if (SessionUtil.isReady(session)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Returns false for a null or empty id. Sessions without a flowManager or context are skipped
     * rather than treated as a match.
     */
    public final boolean hasResponseId(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return false;
        }

        for (AdSession session : sessionQueue) {
            if (session != null && session.flowManager != null && session.flowManager.adFlowContext != null) {
                AdResponse response = SessionUtil.getResponse(session);
                if (response != null && TextUtils.equals(response.getId(), requestId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same removal rule as the scan in showAd without showing anything. It removes
     * null sessions, sessions missing a flowManager or context, and unready sessions whose status
     * is "finish". Ready sessions and loads still in progress stay. Errors are logged with their
     * throwable.
     */
    public final void cleanQueue() {
        try {
            if (sessionQueue.isEmpty()) {
                return;
            }

            int cleanedCount = 0;
            Iterator<AdSession> iterator = sessionQueue.iterator();
            while (iterator.hasNext()) {
                AdSession session = iterator.next();
                if (session == null) {
                    iterator.remove();
                    cleanedCount++;
                    continue;
                }

                if (session.flowManager == null) {
                    iterator.remove();
                    cleanedCount++;
                    continue;
                }

                FlowContext flowContext = session.flowManager.adFlowContext;
                if (flowContext == null) {
                    iterator.remove();
                    cleanedCount++;
                    continue;
                }


                if (!SessionUtil.isReady(session)) {
                    String campaignStatus = (String) flowContext.get("load_campaign_status");
                    if ("finish".equals(campaignStatus)) {
                        iterator.remove();
                        cleanedCount++;
                        VallaniaLog.log(CUSTOM, "    >> [AdController] Cleaned unready finished session: " + session.sessionId);
                    }
                }
            }
            if (cleanedCount > 0) {
                VallaniaLog.log(CUSTOM, "    >> [AdController] cleanQueue completed, cleaned " + cleanedCount + " sessions");
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, AdErrorFormatter.format("    >> [AdController] cleanQueue Failed: ", e), e);
        }
    }

    /**
     * Builds a session from a stored response without adding it to the queue; the caller passes
     * the result to enqueueSession. Returns null for a null response or on any exception.
     */
    public final AdSession recoverSession(AdResponse adResponse, String outcome) {
        if (adResponse == null) {
            return null;
        }

        try {
            AdSession session;
            // A non-empty loadSessionId is reused as the session id, which keeps later tracking
            // under the original load's id; otherwise a new random id is used.
            String loadSessionId = adResponse.getLoadSessionId();
            if (!TextUtils.isEmpty(loadSessionId)) {
                session = new AdSession(this, loadSessionId);
            } else {
                session = new AdSession(this, UUID.randomUUID().toString());
            }
            FlowContext flowContext = new FlowContext();
            flowContext.put("cached_ad_response", adResponse);
            flowContext.put("adSessionId", session.sessionId);
            flowContext.put("loadStartTime", SystemClock.elapsedRealtime());
            // is_auto_load is set only when polling equals 1. Otherwise the key is missing, and
            // the load callbacks fire no developer callback for this session.
            if (adResponse.getPolling() == 1) {
                flowContext.put("is_auto_load", true);
            }

            // Marked "finish" from the start, so if this session is not ready, the next showAd or
            // cleanQueue removes it.
            flowContext.put("load_campaign_status", "finish");
            flowContext.put("recovered_from_database", true);
            flowContext.put("is_hb", adResponse.isHB());
            flowContext.put("recovery_scene", outcome);
            flowContext.put("recovery_time", TimeManager.instance.getServerTime());
            flowContext.put("ad_source", "database_recovery");
            session.flowManager.adFlowContext = flowContext;
            flowContext.flowManager = session.flowManager;
            session.flowManager.defaultAdModel = adFlow;
            // Unlike loadAd, this also sets the controller and copies priority into retryCount,
            // because no flow has been started to link them.
            session.flowManager.controller = this;
            session.flowManager.retryCount = priority;
            VallaniaLog.log(CUSTOM, "Successfully converted AdResponse to AdSession: " + session.sessionId);
            return session;
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "Failed to convert AdResponse to AdSession", e);
        }
        return null;
    }

    /**
     * Adds at the tail, so newer loads at the head are shown first. A null session throws
     * NullPointerException, because ConcurrentLinkedDeque rejects null elements.
     */
    public final void enqueueSession(AdSession session) {
        sessionQueue.addLast(session);
        VallaniaLog.log(CUSTOM, "    >> [AdController] Added recovered session to queue tail: " + session.sessionId);
    }
}
