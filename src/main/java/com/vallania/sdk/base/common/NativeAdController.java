/*
 * Runs the native ad lifecycle on top of BaseAdController. loadAd builds a ComponentContext
 * holding a fresh AdSession and starts that session's AdFlowManager; the flow reports back through
 * onAdComplete, onAdError and onAdClosed. A manual load sets the shared loading flag, a second
 * manual load is refused while it is set, and onAdComplete or a thrown exception clears it. A
 * completed manual load hands an AdCallbackExtra a NativeAdImpl; startViewVisibleCheck then waits
 * for one of the ad's views to become visible before showAd runs the flow's "show" scene. Session,
 * responses, tracker and show id all travel in the ComponentContext under string keys.
 */
package com.vallania.sdk.base.common;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.ads.nativead.NativeAd;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.AdUnitSettingCheckTask;
import com.vallania.sdk.base.common.setting.CheckAdTypeSettingTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.common.util.SessionMarker;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.callbacks.AdCallback;
import com.vallania.sdk.callbacks.AdCallbackExtra;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.components.helper.ViewVisibilityTracker;
import com.vallania.sdk.flow.components.nativead.NativeAdImpl;
import com.vallania.sdk.flow.components.nativead.NativeAdViews;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdModel;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public final class NativeAdController extends BaseAdController {
    public NativeAdController(String adUnitIdFromIntent) {
        super(4, adUnitIdFromIntent);
        try {
            // Schedules a background check of the native ad-type settings; any exception is only
            // logged, so building the controller never fails on it.
            ThreadPoolManager.execute(new CheckAdTypeSettingTask(AdSettingManager.adTypeSetting, AdType.fromValue(CommonConstants.NATIVE)), "AdTypeSetting_checkUpdate");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "    >> [NativeAdController] checkUpdate failed", e);
        }
    }

    /**
     * Returns muteState unchanged if it is one of the two explicit video play constants; otherwise
     * it falls back to the app settings. For example, a nonFullScreenVideoMute of 0 gives 0, which
     * the XOR turns into 1; a missing response or a value of 1 gives 1, which turns into 0.
     */
    @Override
    public final int getMutedValue() {
        int loadStateResult;
        int loadState = this.muteState;
        if (loadState == DravivanConstant.VIDEO_PLAY_MUTE || loadState == DravivanConstant.VIDEO_PLAY_NOT_MUTE) {
            return loadState;
        }
        AppSettingManager sdkSettings = SettingsHolder.settings;
        loadStateResult = (sdkSettings.response == null || sdkSettings.response.nonFullScreenVideoMute == 1) ? 1 : 0;
        return loadStateResult ^ 1;
    }

    @Override
    public final boolean checkLoadPreconditions(String adUnitId, boolean isFromJs) {
        boolean had_ready = false;
        try {
            // An exception from the base check counts as not ready, so callers only ever see true
            // or false.
            had_ready = super.checkLoadPreconditions(adUnitId, isFromJs);
        } catch (Exception e) {
            had_ready = false;
        }
        if (had_ready) {
            return true;
        }
        return false;
    }

    @Override
    public final void requestLoad(String adUnitId, Map map, boolean is_auto_load) {
        // Only manual loads with a model present have their unit checked before the base request
        // goes ahead.
        if (!is_auto_load && this.adModel != null) {
            AdResponseValidator.checkUnit(this.adModel.getUnitId());
        }
        super.requestLoad(adUnitId, map, is_auto_load);
    }

    @Override
    public final void loadAd(String adUnitId, Map map, boolean is_auto_load) {
        // Auto loads skip the flag entirely. A manual load must switch it from false to true; if
        // it is already true, another manual load is running and this one fails with
        // LOAD_FAILED_IS_LOADING.
        if (!is_auto_load) {
            if (!loading.compareAndSet(false, true)) {
                notifyLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_IS_LOADING));
                return;
            }
        }
        ComponentContext componentContext = new ComponentContext();
        try {
            // Starts a background refresh of this unit's settings, using the ad type taken from
            // the model.
            if (this.adModel != null) {
                AdModel adModel_copy = this.adModel;
                final String unitId = adModel_copy.getUnitId();
                AdType adTypeFetchFromServer = AdType.fromValue(this.adModel.adType);
                ThreadPoolManager.execute(new AdUnitSettingCheckTask(AdSettings.adUnitSetting, unitId, adTypeFetchFromServer), "AdUnitSetting_checkUpdate");
            }
            // The mute value is read once per load and fixed into the new session, so later
            // setting changes do not affect it.
            int loadState = getMutedValue();
            // A random UUID makes each load its own session; the id and the session object go into
            // the context for later lookup by the flow and by showAd.
            String sessionId = UUID.randomUUID().toString();
            AdSession loadMarker = new AdSession(sessionId, loadState, this);
            componentContext.put("adSessionId", sessionId);
            componentContext.put("ad_session", loadMarker);
            putDravivanIds(componentContext, adUnitId);
            componentContext.put("loadStartTime", Long.valueOf(SystemClock.elapsedRealtime()));
            componentContext.put("load_campaign_status", "init");
            componentContext.put("extraMap", map);
            // can_close_ad is copied to the top level of the context only when the caller supplied
            // it; the full map is also kept under extraMap.
            if (map != null && map.containsKey("can_close_ad")) {
                componentContext.put("can_close_ad", map.get("can_close_ad"));
            }
            if (!TextUtils.isEmpty(mediation)) {
                componentContext.put("mediation", mediation);
            }
            componentContext.put("is_auto_load", Boolean.valueOf(is_auto_load));
            // Context and flow are linked both ways, and the model is attached, before startFlow,
            // so flow components can reach all three from the start.
            AdFlowManager adFlowManager_copy = loadMarker.flow;
            adFlowManager_copy.flowContext = componentContext;
            componentContext.componentHolder = adFlowManager_copy;
            adFlowManager_copy.adModel = this.adModel;
            adFlowManager_copy.startFlow();
            // Only auto loads record a "load" track event here, with is_dev_call false.
            if (is_auto_load) {
                TrackEventData trackEvent = new TrackEventData(componentContext, "load");
                DravivanIds ids = this.getIds(componentContext);
                // The unit id comes from the context's ids if they have one, else from the model,
                // else it is an empty string.
                String unit_id = TextUtils.isEmpty(ids.getUnitId()) ? this.adModel != null ? this.adModel.getUnitId() : "" : ids.getUnitId();
                trackEvent.adUnitId = unit_id;
                TrackManager.getInstance().track(trackEvent.put("unit_id", unit_id).put("is_dev_call", Boolean.FALSE));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeAdController] loadAd Failed: ", e));
            // The flag is released only for manual loads, because auto loads never set it.
            if (!is_auto_load) {
                loading.set(false);
            }
        }
    }

    @Override
    public final void onAdComplete(ComponentContext componentContext) {
        // A null context counts as a manual load. The flag is cleared only when isDevCall is true
        // and is_auto_load is present and false, which mirrors how loadAd set it.
        Boolean is_auto_load = componentContext == null ? Boolean.FALSE : (Boolean) componentContext.get("is_auto_load");
        if (!(!isDevCall || is_auto_load == null || is_auto_load)) {
            this.loading.set(false);
        }
        try {
            Pair<AdResponse, String> validAd = AdResponseValidator.getValidResponse(componentContext);
            final String str = validAd.second;
            AdCallback adCallback = this.callback;
            // Only manual loads are reported to the callback here
            if (adCallback == null || !isDevCall || is_auto_load == null || is_auto_load) {
                return;
            }
            CopyOnWriteArraySet usedResponseIds = AdResponseStatusManager.usedResponseIds;
            // The ad is handed over only to an AdCallbackExtra. current_ad is taken from the
            // context only while the session is still valid, and is also stored as show_ad.
            if (adCallback instanceof AdCallbackExtra) {
                AdResponse ad = null;
                if (componentContext != null) {
                    try {
                        if (AdResponseValidator.isSessionValid((AdSession) componentContext.get("ad_session"))) {
                            ad = (AdResponse) componentContext.get("current_ad");
                            componentContext.put("show_ad", ad);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeAdController] obtainShowAd Failed: ", e));
                        ad = null;
                    }
                }
                // With an ad, the callback gets a NativeAdImpl tied to this controller and
                // context, and load success is tracked; without one, the load is reported as no
                // fill.
                if (ad != null) {
                    ((AdCallbackExtra) adCallback).onAdComplete(getIds(componentContext), new NativeAdImpl(this, componentContext, ad));
                    BaseAdController.trackLoadSuccess(validAd.first, componentContext, str);
                    return;
                }
                notifyLoadError(componentContext, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_NO_FILL, "obtainShowAd error"));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeAdController] onAdComplete Failed: ", e));
        }
    }

    @Override
    public final void onAdClosed(ComponentContext componentContext) {
        // The base handling runs first; the cached responses for this context are dropped after
        // it.
        super.onAdClosed(componentContext);
        AdResponseStatusManager.removeCachedResponses(componentContext);
    }

    // Not an override: the base's onAdShowStart reports the show to the listener (as 2.0.7.2's
    // NativeAdController lets it, once the ad's view is visible).
    public final void onAdShown(ComponentContext componentContext) {
    }

    @Override
    public final void onAdError(ComponentContext componentContext, ComponentError componentError) {
        // After the base error handling, any NativeAd stored under native_ad is destroyed with the
        // destroy type "show_error". Cached responses are then dropped even when the context is
        // null.
        super.onAdError(componentContext, componentError);
        if (componentContext != null) {
            try {
                componentContext.put("native_destroy_type", "show_error");
                Object nativeAd = componentContext.get("native_ad");
                if (nativeAd instanceof NativeAd) {
                    ((NativeAd) nativeAd).destroy();
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeAdController] destroy Failed: ", e));
            }
        }
        AdResponseStatusManager.removeCachedResponses(componentContext);
    }

    /**
     * Picks the view to watch in this order: the media view, then the first icon view, then the ad
     * view. When the visible share of that view reaches the native visibilityThreshold, the
     * tracker calls showAd. The tracker is kept in the context until showAd removes it.
     */
    public final void startViewVisibleCheck(final ComponentContext componentContext, final NativeAdViews nativeAdViews) {
        try {
            AdCallback adCallback = this.callback;
            MediaView mediaView = nativeAdViews.mediaView;
            View viewIfVisible = mediaView;
            if (mediaView == null) {
                List<View> iconViews = nativeAdViews.iconViews;
                if (iconViews == null || iconViews.isEmpty()) {
                    viewIfVisible = null;
                } else {
                    viewIfVisible = iconViews.get(0);
                }
            }
            if (viewIfVisible == null) {
                viewIfVisible = nativeAdViews.adView;
            }
            if (viewIfVisible != null) {
                double visibleProportion = AdSettingManager.adTypeSetting.getNativeSetting().visibilityThreshold;
                ViewVisibilityTracker viewVisibilityTracker = new ViewVisibilityTracker(viewIfVisible, visibleProportion, () -> showAd(componentContext));
                componentContext.put("native_visible_tracker", viewVisibilityTracker);
                viewVisibilityTracker.start();
                return;
            }
            // With no view to watch, SHOW_FAILED_MISS_NATIVE_VIEW is reported without a context,
            // and only if a callback is set.
            if (adCallback != null) {
                onAdError((ComponentContext) null, ComponentError.create(ComponentError.SHOW_FAILED_MISS_NATIVE_VIEW));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeAdController] startViewVisibleCheck Failed: ", e));
        }
    }

    /**
     * Each call makes a new show id and tracks a "show" event before any checks, so refused shows
     * are tracked too.
     */
    public final void showAd(ComponentContext componentContext) {
        componentContext.remove("native_visible_tracker");
        AdCallback ad_callback = this.callback;
        try {
            String uuid = UUID.randomUUID().toString();
            TrackEventData unitIdParam = new TrackEventData(componentContext, "show").put("show_id", uuid);

            String unit_id = "";
            DravivanIds ids = this.getIds(componentContext);
            if (TextUtils.isEmpty(ids.getUnitId())) {
                AdModel adModel_copy = this.adModel;
                if (adModel_copy != null) {
                    unit_id = adModel_copy.getUnitId();
                }
            } else {
                unit_id = ids.getUnitId();
            }

            TrackManager.getInstance().track(unitIdParam.put("unit_id", unit_id));
            // Shows are refused before SDK initialization; the error goes out without a context,
            // and only when a callback is set.
            if (!VallaNiaAds.isSdkInitialized()) {
                if (ad_callback != null) {
                    onAdError((ComponentContext) null, ComponentError.create(ComponentError.SHOW_FAILED_SDK_NOT_INITIALIZED));
                }
                return;
            }
            AdSession loadMarker = (AdSession) componentContext.get("ad_session");
            // With a valid session, the show id and isShowPhase are written into the flow's
            // context before the "show" scene runs, so that scene can read them.
            if (AdResponseValidator.isSessionValid(loadMarker)) {
                AdFlowManager adFlowManager_copy = loadMarker.flow;
                ComponentContext componentContext_copy = adFlowManager_copy.flowContext;
                if (componentContext_copy != null) {
                    componentContext_copy.put("show_id", uuid);
                }
                adFlowManager_copy.flowContext.put("isShowPhase", Boolean.TRUE);
                adFlowManager_copy.executeSceneById("show");
                return;
            }
            // An expired or missing session is marked with this show id, then reported as
            // SHOW_FAILED_AD_NOT_READY.
            SessionMarker.mark(loadMarker, uuid);
            if (ad_callback != null) {
                onAdError((ComponentContext) null, ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeAdController] show Failed: ", e));
        }
    }
}
