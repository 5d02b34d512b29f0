/*
 * Drives a banner placement from load to display. doLoad builds a ComponentContext with the bid
 * token, a fresh AdSession and load metadata, wires it to that session's AdFlowManager and starts
 * the load flow. When the flow reports the scene started, a developer-initiated load hands the
 * listener a VisibilityTrackingView from createBannerView, and the first time that view becomes
 * visible it stores itself in the context and calls showAd. showAd presents the session stored
 * under "ad_session" if it is ready; otherwise it submits a background BannerRecoveryTask whose
 * BannerRecoveryCallback later calls showSession. showSession copies the current ad to "show_ad"
 * and runs the "show" scene, so "ad_session" and "banner_content_view" are the context keys these
 * steps share.
 */
package com.vallania.sdk.base.common;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.AdTypeCheckUpdateTask;
import com.vallania.sdk.base.common.setting.AdTypeSettings;
import com.vallania.sdk.base.common.setting.AdSettingsResolver;
import com.vallania.sdk.base.common.setting.AdUnitCheckUpdateTask;
import com.vallania.sdk.base.common.setting.AdUnitSettingManager;
import com.vallania.sdk.base.common.util.AdControlUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.callbacks.AdEventCallback;
import com.vallania.sdk.callbacks.AppLeaveAdCallback;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.components.banner.VisibilityTrackingView;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.Map;
import java.util.UUID;

/**
 * Controller for Banner ad format.
 * Manages Banner ad loading, recovery, display, and callback dispatch.
 */
public final class BannerAdController extends BaseAdController {

    public BannerAdController(String placementId) {
        super(1, placementId);
        // Kick off adType setting checkUpdate best-effort.
        try {
            AdTypeSettings typeSettings = AdSettings.typeSettings;
            ExecutorManager.execute(new AdTypeCheckUpdateTask(typeSettings, AdType.BANNER),
                    "AdTypeSetting_checkUpdate");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "    >> [BannerAdController] checkUpdate failed", e);
        }
    }

    @Override
    public final void doLoad(String token, Map adLocalExtras, boolean isAutoLoad) {
        // Only developer-requested loads set loading; auto loads leave the flag as it was, and
        // onSceneStarted clears it again when isDevCall is set.
        if(!isAutoLoad)
            loading = true;
        ComponentContext flowContext = new ComponentContext();
        try {
            // trigger adUnitSetting update when an ad flow model is present
            if (adFlowModel != null) {
                String unitId = adFlowModel.getUnitId();
                AdType adType = AdType.fromCode(adFlowModel.adTypeCode);
                AdUnitSettingManager unitManager = AdSettingsResolver.unitManager;
                ExecutorManager.execute(new AdUnitCheckUpdateTask(unitManager, unitId, adType),
                        "AdUnitSetting_checkUpdate");
            }
            // Each call gets a new random session id and so its own AdSession and AdFlowManager,
            // with formatType and this controller becoming that manager's flowState and
            // callbackListener.
            AdSession adSession = new AdSession(UUID.randomUUID().toString(),formatType,this);
            // bidToken always persisted in flowContext
            flowContext.put("bidToken", token);
            // Persist session id + adSession
            flowContext.put("adSessionId", adSession.adSessionId);
            flowContext.put("ad_session", adSession);
            flowContext.put("loadStartTime", SystemClock.elapsedRealtime());
            flowContext.put("load_campaign_status", "init");
            flowContext.put("extraMap", adLocalExtras);
            // can_close_ad is lifted to the top level only when the extras contain that key; a
            // null map skips this while extraMap still stores the null.
            if (adLocalExtras != null && adLocalExtras.containsKey("can_close_ad")) {
                flowContext.put("can_close_ad", adLocalExtras.get("can_close_ad"));
            }

            if(!TextUtils.isEmpty(mediation))
                flowContext.put("mediation", mediation);
            flowContext.put("is_auto_load", isAutoLoad);
            // The context and model are attached to the manager, and the manager is registered as
            // the context listener, before startLoadFlow runs, so the flow starts with them in
            // place.
            AdFlowManager flowManger = adSession.session;
            flowManger.flowContext = flowContext;
            flowContext.listener = flowManger;
            flowManger.adModel = adFlowModel;
            flowManger.startLoadFlow();
            // Auto loads send their load track event here with is_dev_call false; unit_id falls
            // back to an empty string when unitIds is null.
            if(isAutoLoad){
                TrackEventData loadEvent = new TrackEventData(flowContext, "load");
                if (adFlowModel != null) {
                    loadEvent.adUnitId = adFlowModel.getUnitId();
                }
                TrackManager.getInstance().trackEvent(loadEvent
                        .putExtra("unit_id", unitIds == null ? "" : unitIds.getUnitId())
                        .putExtra("is_dev_call", Boolean.FALSE));
            }
        } catch (Exception e) {
            // Any exception during setup is only logged, so no error callback reaches the listener
            // from this path.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [BannerAdController] loadAd Failed: ", e));
        }
    }

    /**
     * Records a show event first, then either presents the session stored in the context or, when
     * it is not ready and the ad flow model has a unit id, recovers a session asynchronously.
     */
    public final void showAd(ComponentContext flowContext) {
        AdEventCallback listener = this.listener;
        try {
            TrackManager.getInstance().trackEvent(new TrackEventData(null, "show")
                    .putExtra("unit_id", unitIds == null ? "" : unitIds.getUnitId()));
            // Before SDK initialization the show fails with SHOW_FAILED_SDK_NOT_INITIALIZED, and
            // the error is dispatched only when a listener is set.
            if (!VallaNiaAds.isSdkInitialized()) {
                if (listener != null) {
                    // super.onSceneError is called directly with a null context, bypassing this
                    // class's override and its markAsAllCompleted step.
                    super.onSceneError(null, ComponentError.create(ComponentError.SHOW_FAILED_SDK_NOT_INITIALIZED));
                    AdResponseStatusManager.printUsingIds("onShowError");
                }
                return;
            }
            // Retrieve AdSession from context (assigned in doLoad)
            AdSession adSession = (AdSession) flowContext.get("ad_session");
            if (AdControlUtil.isSessionReady(adSession)) {
                showSession(adSession);
            } else {
                // Recovery requires a non-null unit id; an empty string passes this check and is
                // handled below by calling showAfterRecovery with no session.
                if (adFlowModel != null && adFlowModel.getUnitId() != null) {
                    AdQueueRecoveryManager recoveryManager = eventDispatcher;
                    String unitId = adFlowModel.getUnitId();
                    BannerRecoveryCallback recoveryCallback = new BannerRecoveryCallback(this,flowContext,listener);
                    if (TextUtils.isEmpty(unitId)) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                "AdQueueRecoveryManager [recoveryBannerSession] >> UnitId is empty, skip recovery");
                        recoveryCallback.showAfterRecovery(null);
                        return;
                    }
                    // Recover the banner session in the background
                    recoveryManager.executor.submit(new BannerRecoveryTask(recoveryManager, recoveryCallback, unitId));
                    return;
                }
                // With no unit id to recover from, the show fails with SHOW_FAILED_AD_NOT_READY
                // when a listener is set.
                if (listener != null) {
                    super.onSceneError(null, ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY));
                    AdResponseStatusManager.printUsingIds("onShowError");
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [BannerAdController] show Failed: ", e));
        }
    }


    /**
     * Displays a fully resolved Banner ad session on the UI.
     */
    public final void showSession(AdSession adSession) {
        AdEventCallback listener = this.listener;
        // Check for session availability before presenting
        if (!AdControlUtil.isSessionReady(adSession)) {
            if (listener != null) {
                super.onSceneError(null, ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY));
                AdResponseStatusManager.printUsingIds("onShowError");
            }
            return;
        }
        // Reads from the session's own flow context, which after recovery is the recovered
        // session's context rather than the one passed to showAd.
        ComponentContext adContext = adSession.session.flowContext;
        String currentAdId = (String) adContext.get("current_used_ad_id");
        String currentAdSource = (String) adContext.get("current_used_ad_source");
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Showing ad: "+currentAdId+" (source: "+currentAdSource+")");
        // The ad selected as current_ad is pinned under show_ad before the show scene runs.
        adContext.put("show_ad",adContext.get("current_ad"));
        // Delegate display lifecycle to the session presentation logic
        AdFlowManager mgr = adSession.session;
        mgr.executeSceneById("show");

    }

    /**
     * Provides the concrete Banner UI container for rendering SDK-managed creatives.
     */
    public final VisibilityTrackingView createBannerView(ComponentContext componentContext) {
        // Initialize the view with the current application context
        VisibilityTrackingView view = new VisibilityTrackingView(AppContextHolder.getInstance().getContext());
        // Default banner size of 320x50 dp
        view.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToPx(320), Utils.dpToPx(50)));
        // Observe view visibility transitions
        view.setOnBecameVisibleListener(() -> {
            // Runs on a visibility transition; the listener is cleared only after put and showAd
            // return without throwing, so a thrown exception leaves it attached for a later
            // transition.
            try {
                // Update context and trigger the presentation lifecycle
                componentContext.put("banner_content_view", view);
                showAd(componentContext);
                // Detach listener so the ad is shown only once
                view.setOnBecameVisibleListener(null);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [BannerAdController] presenter start Failed: ", e));
            }
        });
        return view;
    }


    /**
     * Called by the flow once the load scene starts; only developer-initiated, non-auto loads
     * notify the listener from here.
     */
    @Override
    public final void onSceneStarted(ComponentContext componentContext) {
        // Reset loading state for developer-initiated loads
        if(isDevCall)
            loading = false;

        try {
            Pair<AdResponse, String> abkv  = AdControlUtil.getCurrentAdPair(componentContext);
            String ak = abkv.second;
            AdEventCallback listener = this.listener;
            Boolean isAutoLoad = (Boolean)componentContext.get("is_auto_load");
            // A null is_auto_load blocks the callback just as an auto load does, and onAdComplete
            // plus the load-success track additionally need an AppLeaveAdCallback listener.
            if (listener != null && (isDevCall && isAutoLoad != null && !isAutoLoad)) {
                AdResponseStatusManager.printUsingIds("onAdComplete");

                // createBannerView is called here, so the banner view handed to the listener is
                // built at load completion and only shows once it becomes visible.
                if (listener instanceof AppLeaveAdCallback) {
                    ((AppLeaveAdCallback) listener).onAdComplete(unitIds,createBannerView(componentContext));
                    // Track load success
                    BaseAdController.trackLoadSuccess(abkv.first, componentContext,ak);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [BannerAdController] onAdComplete Failed: ", e));
        }
    }


    @Override
    public final void onSceneShown(ComponentContext context) {
        super.onSceneShown(context);
        // Both the shown and error paths mark the context's responses completed, so a failed show
        // ends the same way as a successful one.
        AdResponseStatusManager.markAsAllCompleted(context);
        AdResponseStatusManager.printUsingIds("onAdShow");
    }

    @Override
    public final void onSceneError(ComponentContext context, ComponentError error) {
        super.onSceneError(context, error);
        AdResponseStatusManager.markAsAllCompleted(context);
        AdResponseStatusManager.printUsingIds("onShowError");
    }


    @Override
    public final void onSceneDismissed(ComponentContext context) {
        // onLeaveApp and the leave_app track event fire only for AppLeaveAdCallback listeners;
        // instanceof also rules out null, and a tracking failure is logged after the callback has
        // already been made.
        AdEventCallback listener = this.listener;
        // Dispatch leaveApplication callback if supported
        if (listener != null && listener instanceof AppLeaveAdCallback) {
            ((AppLeaveAdCallback) listener).onLeaveApp(unitIds);
            try {
                TrackManager.getInstance().trackEvent(new TrackEventData(context, "leave_app"));
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [AdController] trackLeaveApp Exception: ", e));
            }
        }
    }
}
