/*
 * Drives native ad loading and showing for one ad unit. loadAd builds a FlowContext with a fresh
 * session id and AdSession, links it to the session's AdFlow and starts that flow. When the flow
 * completes, onAdComplete takes the response stored under "current_ad", wraps it in a NativeAdImpl
 * and hands it to the NativeAdCallback. Showing is driven by view visibility:
 * startViewVisibleCheck attaches a ViewVisibilityTracker2, and its callback trackShow dispatches
 * "show" into the same flow. Dismissals and show errors release the context from NativeAdRegistry,
 * and the FlowContext is the state every step reads and writes.
 */
package com.vallania.sdk.base.common;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.vallania.sdk.ads.nativead.NativeAd;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingsHolder;
import com.vallania.sdk.base.common.setting.AdTypeSettingManager;
import com.vallania.sdk.base.common.setting.AdTypeSettingUpdateTask;
import com.vallania.sdk.base.common.setting.AdUnitSettingUpdateTask;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.common.util.AdControllerUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.callbacks.BaseAdCallback;
import com.vallania.sdk.callbacks.NativeAdCallback;
import com.vallania.sdk.flow.AdFlow;
import com.vallania.sdk.flow.components.helper.ViewVisibilityTracker2;
import com.vallania.sdk.flow.components.nativead.NativeAdImpl;
import com.vallania.sdk.flow.components.nativead.NativeSdkTrackInfo;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public final class NativeAdController extends BaseAdController {

    /**
     * Passes type code 4 to the base class and queues a background refresh of native ad-type
     * settings; a failure while queuing is only logged, so construction still succeeds.
     */
    public NativeAdController(String unitId) {
        // 4: native ad type
        super(4, unitId);
        try {
            //checkUpdate
            AdTypeSettingManager adTypeSettingManager = AdSettingsHolder.adTypeSettingManager;
            AdType adType = AdType.fromValue(CommonConstants.NATIVE);
            TaskExecutor.execute(new AdTypeSettingUpdateTask(adTypeSettingManager, adType), "AdTypeSetting_checkUpdate");
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, "    >> [NativeAdController] checkUpdate failed", e);
        }
    }

    /**
     * Gives the same answer as the base check, except that an exception thrown by that check
     * becomes false instead of propagating.
     */
    @Override
    public boolean canLoadAd(String bidToken, boolean isAutoLoad) {
        try {
            if (!super.canLoadAd(bidToken, isAutoLoad)){
               return false;
            }
        }catch (Exception e){
            return false;
        }
        return true;
    }

    @Override
    public void loadAdFromAdm(final String ADM, final Map serverExtras, final boolean isAutoLoad) {
        // Only user-initiated loads record a load time; auto loads skip it, and so does a
        // controller with no unit info.
        if (!isAutoLoad && this.adUnitInfo != null) {
            AdControllerUtil.recordLoadTime(this.adUnitInfo.getUnitId());
        }
        super.loadAdFromAdm(ADM,serverExtras,isAutoLoad);
    }

    /**
     * Results arrive later through onAdComplete or the failure callbacks; any exception thrown
     * here is logged and swallowed, so the caller never sees an error.
     */
    @Override
    public void loadAd(String bidToken, final Map serverExtras, boolean isAutoLoad) {
        // onAdComplete clears this flag again once a user load completes while auto-load is
        // enabled.
        if (!isAutoLoad) {
            userLoadRequested = true;
        }
        FlowContext flowContext = new FlowContext();
        try {

            if(this.adUnitInfo != null){
                TaskExecutor.execute(new AdUnitSettingUpdateTask(SettingManager.adUnitSettingManager,this.adUnitInfo.getUnitId(),AdType.fromValue(this.adUnitInfo.adType)), "AdUnitSetting_checkUpdate");
            }

            // Each call creates a new random session id and AdSession, so two loads never share a
            // flow or a context.
            String sessionId = UUID.randomUUID().toString();
            AdSession adSession = new AdSession(sessionId, adType, this);
            flowContext.put("bidToken", bidToken);
            flowContext.put("adSessionId", sessionId);
            flowContext.put("ad_session", adSession);
            flowContext.put("loadStartTime", SystemClock.elapsedRealtime());
            flowContext.put("load_campaign_status", "init"); //初始加载状态 init

            flowContext.put("extraMap", serverExtras);

            // The close flag is copied only when serverExtras contains that key.
            if (serverExtras != null && serverExtras.containsKey("can_close_ad")) {
                flowContext.put("can_close_ad", serverExtras.get("can_close_ad"));
            }

            if(!TextUtils.isEmpty(mediation)){
                flowContext.put("mediation",mediation);
            }

            flowContext.put("is_auto_load", isAutoLoad);
            // The flow and the context must reference each other, and the unit info must be set,
            // before start() is called.
            AdFlow flow = adSession.flow;
            flow.flowContext = flowContext;
            flowContext.flow = flow;
            flow.adUnitInfo = this.adUnitInfo;
            flow.start();

            // Auto loads also hand the already started context to onAutoLoad.
            if(isAutoLoad){
                onAutoLoad(flowContext);
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "    >> [NativeAdController] loadAd Failed: " + e);
        }
    }

    @Override
    public void onAdComplete(FlowContext flowContext) {
        // A null context counts as a user load; a context without the flag gives null, which later
        // makes the method return before any ad is delivered.
        Boolean isAutoLoad = flowContext == null ? Boolean.FALSE : (Boolean) flowContext.get("is_auto_load");
        //不需要再加载了
        if(autoLoadEnabled && isAutoLoad != null && !isAutoLoad){
            userLoadRequested = false;
        }
        try {
            // The bid pair is read before the early returns, but it is used only by updateBidAdm
            // after a successful delivery.
            Pair<AdResponse, String> newBidAdmPair = AdControllerUtil.obtainBidAdm(flowContext);
            AdResponse adResponse = newBidAdmPair.first;
            String newBidAdm = newBidAdmPair.second;
            BaseAdCallback nativeAdImplCallback = this.adCallback;
            if (nativeAdImplCallback == null)
                return;
            // An ad is delivered only when auto-load is enabled and this was a user load;
            // auto-loaded results, and all loads while auto-load is off, end here without a
            // callback.
            if (!autoLoadEnabled || isAutoLoad == null || isAutoLoad) {
                return;
            }
            CopyOnWriteArraySet nativeAdControllers = NativeAdRegistry.controllers;

            if (!(nativeAdImplCallback instanceof NativeAdCallback)) {
                return;
            }
            AdResponse show_ad = null;
            if (flowContext != null) {
                try {
                    // The ad is taken from "current_ad" only while the session is still valid, and
                    // it is also stored under "show_ad"; a lookup or cast error leaves it null.
                    if (AdControllerUtil.isSessionValid((AdSession) flowContext.get("ad_session"))) {
                        show_ad = (AdResponse) flowContext.get("current_ad");
                        flowContext.put("show_ad", show_ad);
                    }
                } catch (Exception e) {
                    VallaniaLog.log(CUSTOM, "    >> [NativeAdController] obtainShowAd Failed: " + e);
                    show_ad = null;
                }
            }

            // A missing ad is reported as a no-fill load failure instead of reaching the callback
            // as null.
            if (show_ad != null) {
                NativeAdImpl ad = new NativeAdImpl(this, flowContext,show_ad);
                ((NativeAdCallback) nativeAdImplCallback).onAdComplete(dravivanIds, ad);
                BaseAdController.updateBidAdm(adResponse, flowContext, newBidAdm);
            } else {
                onAdLoadFailed(flowContext, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_NO_FILL, "obtainShowAd error"));
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "    >> [NativeAdController] onAdComplete Failed: " + e);
        }
    }

    @Override
    public void onAdDismissed(FlowContext flowContext) {
        super.onAdDismissed(flowContext);
        NativeAdRegistry.release(flowContext);
    }

    /**
     * Flow events are ignored for native ads.
     */
    @Override
    public void onFlowEvent(FlowContext flowContext) {
    }

    @Override
    public void onShowError(FlowContext flowContext, ComponentError error) {
        super.onShowError(flowContext,error);
        if(flowContext != null){
            try {
                // The destroy reason is stored in the context before the NativeAd kept under
                // "native_ad" is destroyed.
                flowContext.put("native_destroy_type", "show_error");
                Object nativeAd = flowContext.get("native_ad");
                if(nativeAd instanceof NativeAd){
                    NativeAd ad = (NativeAd)nativeAd;
                    ad.destroy();
                }
            }catch (Exception e){
                VallaniaLog.log(CUSTOM, "    >> [NativeAdController] destroy Failed: " + e);
            }
        }
        // This call sits outside the null check and the try block, so the release also happens for
        // a null context or a failed destroy.
        NativeAdRegistry.release(flowContext);
    }

    // 用于检查显示的可见度
    public void startViewVisibleCheck(FlowContext flowContext, NativeSdkTrackInfo nativeSdkTrackInfo){
        try{
            BaseAdCallback nativeAdImplCallback = adCallback;
            // The tracked view is chosen in order: media view, then the first registered view,
            // then the whole ad view. For example, with no media view and views [title, icon], the
            // title view is tracked.
            View realView = nativeSdkTrackInfo.mediaView;
            if (realView == null) {
                if (nativeSdkTrackInfo.views != null && !nativeSdkTrackInfo.views.isEmpty()) {
                    realView = (View) nativeSdkTrackInfo.views.get(0);
                }
            }

            View trackView = realView != null ? realView : nativeSdkTrackInfo.adView;
            if (trackView == null) {
                // The error is raised with a null context, so onShowError destroys no stored
                // NativeAd; nothing is reported when no callback is set.
                if (nativeAdImplCallback != null) {
                    // ViewVisibilityTracker2 can't be used without an adView.
                    onShowError(null, ComponentError.create(ComponentError.SHOW_FAILED_MISS_NATIVE_VIEW));
                }
                return;
            }
            // The visibility threshold comes from the global ad-type setting, and trackShow is
            // passed to the tracker as its callback.
            double visibilityRate = AdSettingsHolder.adTypeSettingManager.getGlobalSetting().visibilityRate;
            ViewVisibilityTracker2 viewVisibilityTracker = new ViewVisibilityTracker2(trackView, visibilityRate, () -> trackShow(flowContext));
            // Kept in the context so that it stays reachable until trackShow removes it.
            flowContext.put("native_visible_tracker", viewVisibilityTracker);
            viewVisibilityTracker.start();

        }catch (Exception e){
            VallaniaLog.log(CUSTOM, "    >> [NativeAdController] startViewVisibleCheck Failed: " + e);
        }
    }

    public void trackShow(FlowContext flowContext){
        // The tracker is removed first, so the context no longer holds it whatever the show
        // attempt then does.
        flowContext.remove("native_visible_tracker");
        BaseAdCallback nativeAdImplCallback = adCallback;
        try{
            // The show event is tracked before the readiness checks, so it is sent even when the
            // show then fails.
            EventTracker.getInstance().track(new TrackEvent(null,"show").addParam("unit_id",dravivanIds == null ? "" : dravivanIds.getUnitId()));
            // The show proceeds into the flow only when the SDK is initialized and the session is
            // valid; otherwise a show error with a null context is raised, and only when a
            // callback exists.
            if(!VallaNiaAds.isSdkInitialized()){
                if(nativeAdImplCallback!=null){
                    onShowError(null,ComponentError.create(ComponentError.SHOW_FAILED_SDK_NOT_INITIALIZED));
                }
            }else{
                AdSession session = (AdSession) flowContext.get("ad_session");
                if (AdControllerUtil.isSessionValid(session)) {
                    session.flow.dispatch("show");
                } else {
                    if(nativeAdImplCallback!=null){
                        onShowError(null,ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY));
                    }
                }
            }
        }catch (Exception e){
            VallaniaLog.log(CUSTOM, "    >> [NativeAdController] show Failed: " + e);
        }
    }
}
