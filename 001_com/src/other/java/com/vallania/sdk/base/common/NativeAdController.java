/*
 * Drives the native ad lifecycle for one controller. Loading builds a per-load AdSession and
 * FlowContext and starts its flow. Completion wraps the ready response in a NativeAdImpl for a
 * NativeAdCallback. Showing waits for the bound view to stay visible. The FlowContext carries the
 * shared state: doLoad fills it, onAdComplete copies current_ad into show_ad,
 * startViewVisibleCheck stores the tracker under native_visible_tracker, and onShow reads it back
 * to delay dispatch. The show path runs startViewVisibleCheck, then showAd once the tracker fires,
 * which runs the session's show scene; most failures are logged or routed through onLoadError and
 * onAdShowFailed.
 */
package com.vallania.sdk.base.common;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.ads.nativead.NativeAd;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.setting.AdTypeSettingHolder;
import com.vallania.sdk.base.common.setting.AdTypeSettingManager;
import com.vallania.sdk.base.common.setting.AdTypeSettingUpdateTask;
import com.vallania.sdk.base.common.setting.AdUnitSettingHolder;
import com.vallania.sdk.base.common.setting.AdUnitSettingManager;
import com.vallania.sdk.base.common.setting.AdUnitSettingUpdateTask;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.AdControllerUtil;
import com.vallania.sdk.base.common.util.ShowFailedDetailHelper;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.callbacks.AdCallback;
import com.vallania.sdk.callbacks.NativeAdCallback;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.components.helper.ViewVisibilityTracker;
import com.vallania.sdk.flow.components.nativead.NativeAdImpl;
import com.vallania.sdk.flow.components.nativead.NativeViewBinding;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public final class NativeAdController extends BaseAdController {

    public NativeAdController(String mediation) {
        super(4, mediation);

        // Starts an asynchronous check for updated native ad type settings; a failure only logs,
        // so the controller is still constructed.
        try {
            AdTypeSettingManager manager = AdTypeSettingHolder.INSTANCE;
            AdType adType = AdType.fromValue(CommonConstants.NATIVE);
            TaskExecutor.execute(new AdTypeSettingUpdateTask(manager, adType), "AdTypeSetting_checkUpdate");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "    >> [NativeAdController] checkUpdate failed", e);
        }
    }

    @Override
    public final int resolveSoundState() {
        // Any value other than 0 or 1 counts as unspecified. For example, a config with mute 0
        // gives 0 ^ 1 = 1, while mute 1 gives 1 ^ 1 = 0.
        if (this.soundState != 0 && this.soundState != 1) {
            // 未指定声音状态时按全局配置：无配置或静音配置时为 0
            AdSettings settings = SettingsHolder.INSTANCE;
            return (settings.config == null || settings.config.mute == 1 ? 1 : 0) ^ 1;
        }
        return this.soundState;
    }

    @Override
    public final boolean canLoad(String placement, boolean isAutoLoad) {
        // Any exception from the base eligibility check is treated as not loadable instead of
        // reaching the caller.
        try {
            return super.canLoad(placement, isAutoLoad);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void loadAd(String placement, Map<String, String> extraMap, boolean isAutoLoad) {
        // Load time is recorded only for developer-initiated loads, and only when an ad unit is
        // set.
        if (!isAutoLoad && this.adUnit != null) {
            AdControllerUtil.recordLoadTime(this.adUnit.getUnitId());
        }

        super.loadAd(placement, extraMap, isAutoLoad);
    }

    @Override
    public final void doLoad(String placement, Map<String, String> extraMap, boolean isAutoLoad) {
        // The loading flag guards only developer loads: a second one while the first is pending
        // fails with LOAD_FAILED_IS_LOADING. Auto loads skip this check and never touch the flag.
        // On success the flag is not cleared here.
        if (!isAutoLoad && !this.loading.compareAndSet(false, true)) {
            this.onLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_IS_LOADING));
        } else {
            FlowContext flowContext = new FlowContext();
            AdSession session = null;

            try {
                // Schedules an asynchronous refresh of this ad unit's settings; this load does not
                // wait for it.
                if (this.adUnit != null) {
                    String unitId = this.adUnit.getUnitId();
                    AdType adType = AdType.fromValue(this.adUnit.type);
                    AdUnitSettingManager manager = AdUnitSettingHolder.INSTANCE;
                    TaskExecutor.execute(new AdUnitSettingUpdateTask(manager, unitId, adType), "AdUnitSetting_checkUpdate");
                }

                int finalSoundState = this.resolveSoundState();
                // Each load gets a fresh random session id, so each load has its own session and
                // FlowContext.
                String adSessionId = UUID.randomUUID().toString();
                session = new AdSession(adSessionId, finalSoundState, this);
                flowContext.put("adSessionId", adSessionId);
                flowContext.put("ad_session", session);
                putIds(flowContext, placement);
                flowContext.put("loadStartTime", SystemClock.elapsedRealtime());
                flowContext.put("load_campaign_status", "init");
                flowContext.put("extraMap", extraMap);
                // can_close_ad is lifted to a top-level context key only when the caller supplied
                // it.
                if (extraMap != null && extraMap.containsKey("can_close_ad")) {
                    flowContext.put("can_close_ad", extraMap.get("can_close_ad"));
                }

                if (!TextUtils.isEmpty(this.mediation)) {
                    flowContext.put("mediation", this.mediation);
                }

                flowContext.put("is_auto_load", isAutoLoad);
                // Context and ad model are set before startFlow, so the flow starts with the keys
                // filled in above.
                session.getFlowManager().setFlowContext(flowContext);
                session.getFlowManager().setAdModel(this.adUnit);
                session.getFlowManager().startFlow();
                // Auto loads report their own load event here with is_dev_call false. unit_id
                // comes from the built ids, else the ad unit, else an empty string.
                if (isAutoLoad) {
                    TrackEvent event = new TrackEvent(flowContext, "load");
                    DravivanIds ids = this.buildIds(flowContext);
                    event.unitId = !TextUtils.isEmpty(ids.getUnitId()) ? ids.getUnitId() : (this.adUnit != null ? this.adUnit.getUnitId() : "");
                    event.addParam("unit_id", event.unitId);
                    event.addParam("is_dev_call", false);
                    TrackManager.getInstance().dispatchEvent(event);
                }

            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [NativeAdController] loadAd Failed: ", e));
                // Clears the flag only for developer loads, since only they set it, so a failed
                // start does not block the next developer load.
                if (!isAutoLoad) {
                    this.loading.set(false);
                }
            }
        }
    }

    @Override
    public final void onAdComplete(FlowContext result) {
        // A null result counts as a developer load. A context without is_auto_load yields null,
        // which fails both checks below.
        Boolean isAutoLoad = result == null ? Boolean.FALSE : (Boolean)result.get("is_auto_load");

        // Ends the loading state that doLoad set for a developer load.
        if (this.devCall && isAutoLoad != null && !isAutoLoad) {
            this.loading.set(false);
        }

        try {
            Pair<AdResponse, String> adPair = AdControllerUtil.getAdPair(result);
            String trackUrl = adPair.second;
            Object callbackRef = this.callback;
            if (callbackRef != null) {
                // Results are delivered only for developer-called, non-auto loads with a
                // NativeAdCallback; auto-load completions are not reported to the callback here.
                if (this.devCall && isAutoLoad != null && !isAutoLoad) {
                    CopyOnWriteArraySet sessions = AdSessionTracker.sessions;
                    NativeAdImpl nativeAd;
                    DravivanIds ids;
                    NativeAdCallback nativeAdCallbackRef;
                    if (callbackRef instanceof NativeAdCallback) {
                        nativeAdCallbackRef = (NativeAdCallback)callbackRef;
                        AdResponse response = null;
                        if (result != null) {
                            try {
                                // A ready session's current_ad is copied to show_ad, which
                                // startViewVisibleCheck reads first when choosing visibility
                                // settings.
                                if (AdControllerUtil.checkSessionReady((AdSession)result.get("ad_session"))) {
                                    AdResponse currentAd = (AdResponse)result.get("current_ad");
                                    result.put("show_ad", currentAd);
                                    response = currentAd;
                                }
                            } catch (Exception e) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [NativeAdController] obtainShowAd Failed: ", e));
                            }
                        }

                        // Without a ready session or current_ad, the load is reported as no fill
                        // with an internal reason instead of calling onAdComplete.
                        if (response != null) {
                            nativeAd = new NativeAdImpl(this, result, response);
                            ids = this.buildIds(result);
                            // The creative id comes from the response itself and is added to the
                            // ids built from the context.
                            ids.setCreativeId(response.getAdCreativeId());
                            nativeAdCallbackRef.onAdComplete(ids, nativeAd);
                            BaseAdController.trackLoadSuccess(adPair.first, result, trackUrl);
                        } else {
                            this.onLoadError(result, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_NO_FILL, "native_obtain_show_ad_failed"));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [NativeAdController] onAdComplete Failed: ", ex));
        }
    }

    @Override
    public final void onShow(FlowContext flowContext) {
        ViewVisibilityTracker tracker = null;
        Object trackerObj;
        // Only a ViewVisibilityTracker stored by startViewVisibleCheck is used; any other value
        // under that key is ignored.
        if (flowContext != null && (trackerObj = flowContext.get("native_visible_tracker")) instanceof ViewVisibilityTracker) {
            tracker = (ViewVisibilityTracker)trackerObj;
        }

        // With no tracker, the show is dispatched and the session tracked at once. With one, both
        // wait until the tracker reports that the view stayed visible.
        if (tracker == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeAdController] onAdShow - tracker is null, dispatch now");
            super.onShow(flowContext);
            AdSessionTracker.trackSession(flowContext);
        } else {
            tracker.addStayVisibleCallback(() -> {
                this.dispatchShow(flowContext);
            });
        }

    }

    /**
     * Performs the deferred show dispatch and matches the no-tracker branch of onShow.
     */
    public final void dispatchShow(FlowContext flowContext) {
        super.onShow(flowContext);
        AdSessionTracker.trackSession(flowContext);
    }

    @Override
    public final void onAdShowFailed(FlowContext flowContext, ComponentError error) {
        // The error is reported first. The native ad is then destroyed, with its destroy type
        // recorded as show_error in the context.
        notifyShowError(error, flowContext, callback);

        if (flowContext != null) {
            try {
                flowContext.put("native_destroy_type", "show_error");
                Object nativeAdObj = flowContext.get("native_ad");
                if (nativeAdObj instanceof NativeAd) {
                    ((NativeAd)nativeAdObj).destroy();
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [NativeAdController] destroy Failed: ", e));
            }
        }

        // Runs even with a null context, which callers in this class pass.
        AdSessionTracker.trackSession(flowContext);
    }

    /**
     * Leaves close handling as a no-op for native ads.
     */
    @Override
    public final void onAdClosed(FlowContext flowContext) {
    }

    /**
     * Picks the view to watch and resolves how much of it must be visible and for how long. It
     * then starts a tracker whose callback calls showAd. The tracker is stored in the context so
     * that onShow can hold back show dispatch until the view stays visible.
     */
    public final void startViewVisibleCheck(final FlowContext flowContext, NativeViewBinding nativeViewBinding) {
        try {
            Object callbackRef = this.callback;
            // The target is the media view, else the first child view, else the root binding view.
            View trackTarget = nativeViewBinding.mediaView;
            if (trackTarget == null) {
                if (nativeViewBinding.childViews != null && !nativeViewBinding.childViews.isEmpty()) {
                    trackTarget = (View) nativeViewBinding.childViews.get(0);
                }
            }
            if (trackTarget == null) {
                trackTarget = nativeViewBinding.view;
            }


            if (trackTarget != null) {
                // 获取广告可见性阈值（优先使用广告级别的配置，其次使用广告类型级别的配置）
                AdResponse nativeResponse = flowContext != null ? (AdResponse) flowContext.get("show_ad"): null;
                // show_ad 为空时取 current_ad
                if (nativeResponse == null) {
                    nativeResponse = flowContext != null ? (AdResponse) flowContext.get("current_ad") : null;
                }
                // A negative value means the response sets no threshold, so the ad type config's
                // minVisibleRate is used. For example, no show_ad or current_ad gives -1.0 and
                // falls back to the config.
                double visibilityThreshold = nativeResponse != null ? nativeResponse.getVisibilityThreshold() : -1.0;
                if (visibilityThreshold < 0.0) {
                    visibilityThreshold = (double)AdTypeSettingHolder.INSTANCE.getConfig().minVisibleRate;
                }

                AdResponse nativeResponse2 = flowContext != null ? (AdResponse) flowContext.get("show_ad"): null;
                if (nativeResponse2 == null) {
                    nativeResponse2 = flowContext != null ? (AdResponse) flowContext.get("current_ad") : null;
                }
                // Duration is resolved the same way: show_ad, then current_ad, then the ad type
                // config's duration when the value is negative.
                long visibilityDuration = nativeResponse2 != null ? nativeResponse2.getVisibilityDuration() : -1L;
                if (visibilityDuration < 0L) {
                    visibilityDuration = (long)AdTypeSettingHolder.INSTANCE.getConfig().duration;
                }

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeAdController] visibility threshold = " + visibilityThreshold + "   duration = " + visibilityDuration);
                ViewVisibilityTracker tracker = new ViewVisibilityTracker(trackTarget, visibilityThreshold, visibilityDuration, () -> {
                    this.showAd(flowContext);
                });
                flowContext.put("native_visible_tracker", tracker);

                tracker.start();
            } else if (callbackRef != null) {
                this.onAdShowFailed((FlowContext)null, ComponentError.create(ComponentError.SHOW_FAILED_MISS_NATIVE_VIEW));
            }
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [NativeAdController] startViewVisibleCheck Failed: ", ex));
        }
    }

    public final void showAd(FlowContext flowContext) {
        AdCallback callbackRef = this.callback;
        try {
            // A new show id for each attempt links the show event, the session context and any
            // failure detail.
            String showId = UUID.randomUUID().toString();
            TrackManager trackManager = TrackManager.getInstance();
            TrackEvent event = new TrackEvent(flowContext, "show").addParam("show_id", showId);
            DravivanIds ids = this.buildIds(flowContext);
            String unitId = !TextUtils.isEmpty(ids.getUnitId()) ? ids.getUnitId() : (this.adUnit != null ? this.adUnit.getUnitId() : "");
            // The show event is dispatched before any readiness check, so failed attempts are
            // tracked too.
            trackManager.dispatchEvent(event.addParam("unit_id", unitId));
            if (!VallaNiaAds.isSdkInitialized()) {
                if (callbackRef != null) {
                    this.onAdShowFailed((FlowContext)null, ComponentError.create(ComponentError.SHOW_FAILED_SDK_NOT_INITIALIZED));
                }
                return;
            }
            AdSession session = (AdSession)flowContext.get("ad_session");
            if (AdControllerUtil.checkSessionReady(session)) {
                // The show id goes into the session's own flow context, which can be a different
                // object from the context passed in.
                FlowContext freshFlowContext = session.getFlowManager().getFlowContext();
                if (freshFlowContext != null) {
                    freshFlowContext.put("show_id", showId);
                }
                AdFlowManager flowManager = session.getFlowManager();
                // Marks the context as in the show phase before running the show scene.
                flowManager.getFlowContext().put("isShowPhase", true);
                flowManager.executeSceneById("show");
            } else {
                // Failure detail is recorded with the show id even when no callback is registered.
                ShowFailedDetailHelper.handleShowFailed(session, showId);
                if (callbackRef != null) {
                    this.onAdShowFailed((FlowContext)null, ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY));
                }
            }
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [NativeAdController] show Failed: ", ex));
        }
    }

}
