/*
 * Runs a banner ad from load to display. The constructor queues an asynchronous banner
 * type-settings check. checkLoadPreconditions throttles loads per unit, and loadAd builds a
 * ComponentContext holding a fresh AdSession, then starts that session's AdFlowManager. On
 * completion the developer receives a VisibilityTrackingView, and its first visibility calls
 * showAd. showAd either plays the stored session through the "show" scene or hands the unit to
 * recoveryManager. loadInProgress is set by non-auto loadAd calls and cleared in onAdComplete for
 * developer non-auto loads, or when loadAd throws.
 */
package com.vallania.sdk.base.common;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.AdTypeSettingManager;
import com.vallania.sdk.base.common.setting.AdTypeSettingHolder;
import com.vallania.sdk.base.common.setting.AdUnitSettingManager;
import com.vallania.sdk.base.common.setting.AdUnitSettingCheckTask;
import com.vallania.sdk.base.common.setting.CheckAdTypeSettingTask;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.common.util.SessionMarker;
import com.vallania.sdk.callbacks.AdCallback;
import com.vallania.sdk.callbacks.AdErrorCallback;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.components.banner.VisibilityTrackingView;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdModel;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 横幅广告控制器
 * <p>
 * 此类继承自 {@link BaseAdController}，用于处理横幅广告的具体逻辑，包括广告加载、展示以及错误处理。
 * </p>
 */
public final class BannerAdController extends BaseAdController {
    /**
     * Passed to BannerSessionRecoveryTask by showAd when the session stored in the context is no
     * longer valid.
     */
    public final AdQueueRecoveryManager recoveryManager = new AdQueueRecoveryManager(this);
    /** the token of the last loadByBid (DravivanBannerAd), and ids it is copied into when set */
    public String bidToken;
    public DravivanIds ids;

    /**
     * 构造函数
     *
     * @param mediation 中介标识符
     */
    public BannerAdController(String mediation) {
        super(1, mediation);


        // Failures while scheduling the type-setting check are only logged, so construction still
        // completes.
        try {
            // 异步检查横幅广告类型配置更新
            AdTypeSettingManager typeSettingManager = AdTypeSettingHolder.INSTANCE;
            AdType adType = AdType.BANNER;
            ThreadPoolManager.execute(new CheckAdTypeSettingTask(typeSettingManager, adType), "AdTypeSetting_checkUpdate");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "    >> [BannerAdController] checkUpdate failed", e);
        }
    }

    @Override
    public int getAdType() {
        return 0;
    }

    //#############//
    //#  Loading  #//
    //#############//

    @Override
    public boolean checkLoadPreconditions(String adm, boolean isForAutoLoad) {
        // Returns true when the load must be blocked: either the base check blocked it, or the
        // unit's last recorded success is newer than minRefreshIntervalMs. For example, with a
        // 30000 ms interval and a success 12000 ms ago, 12000 < 30000 blocks the load; at 30000 ms
        // or more the load goes ahead.
        try {
            // 1. 调用父类方法，处理频率限制错误
            if (super.checkLoadPreconditions(adm, isForAutoLoad)) {
                return true;
            }
            // Without a model or a unit id there is nothing to key the throttle on, so the load is
            // allowed.
            if (adModel == null) {
                return false;
            }

            String unitId = adModel.getUnitId();
            if (TextUtils.isEmpty(unitId)) {
                return false;
            }

            // 3. 获取配置时间间隔
            int configIntervalMs = AdSettings.unitSettingManager
                    .getSetting(AdType.BANNER,
                            unitId)
                    .minRefreshIntervalMs;
            // A zero or negative configured interval turns throttling off for this unit.
            if (configIntervalMs <= 0) {
                return false; // 无限制
            }

            // 4. 检查上次成功请求时间
            AtomicLong requestTimeTracker = AdResponseValidator.lastSuccessfulRequestTime.get(unitId);
            // No tracker for the unit means no earlier success was recorded, so the first request
            // always passes.
            if (requestTimeTracker == null) {
                return false; // 首次请求
            }

            long currentTime = System.currentTimeMillis();
            // Math.abs keeps the gap positive if the clock moved backwards; a stored time 5000 ms
            // ahead of now gives 5000.
            long timeDifferenceMs = Math.abs(currentTime - requestTimeTracker.get());

            // 5. 判断是否在间隔内
            if (timeDifferenceMs < configIntervalMs) {

                // The error is reported here, so a caller that sees true only has to abort.
                notifyLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION));
                return true;
            }

            return false;

        } catch (Exception e) {
            // 异常情况下返回false，避免影响正常流程
            return false;
        }
    }

    /**
     * Only developer (non-auto) loads stamp the unit's request time before the base request path
     * runs; auto loads leave the stamp unchanged.
     */
    @Override
    public void requestLoad(String adm, Map extras, boolean isAutoLoad) {
        // 2. 频率限制检查
        if (!isAutoLoad && adModel != null) {
            // 设置当前请求时间（用于后续频率控制）
            AdResponseValidator.recordRequestTime(adModel.getUnitId());
        }

        super.requestLoad(adm, extras, isAutoLoad);
    }


    /**
     * Only non-auto loads take the loadInProgress guard. A second developer call while one is
     * running fails with LOAD_FAILED_IS_LOADING, but auto loads are never rejected here.
     */
    @Override
    public void loadAd(String adm, Map extras, boolean isAutoLoad) {

        // 1. 检查加载状态
        if (!isAutoLoad && !loadInProgress.compareAndSet(false, true)) {
            notifyLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_IS_LOADING));
            return;
        }

        // 创建组件上下文，管理广告加载流程状态
        ComponentContext flowContext = new ComponentContext();

        // The unit-setting check runs on the pool, so the load does not wait for it.
        try {
            // 异步检查广告单元配置更新
            if (adModel != null) {
                String unitId = adModel.getUnitId();
                AdType adType = AdType.fromValue(adModel.adType);
                AdUnitSettingManager unitSettingManager = AdSettings.unitSettingManager;
                ThreadPoolManager.execute(new AdUnitSettingCheckTask(unitSettingManager, unitId, adType), "AdUnitSetting_checkUpdate");
            }

            // 创建广告加载会话
            AdSession session = new AdSession(UUID.randomUUID().toString(), 0, this);

            // showAd later reads "ad_session" back from this same context to find the session to
            // show.
            flowContext.put("adSessionId", session.sessionId);
            flowContext.put("ad_session", session);


            // 2. 初始化
            applyAdm(flowContext, adm);

            // elapsedRealtime is monotonic, so load timing is unaffected by wall-clock changes.
            flowContext.put("loadStartTime", SystemClock.elapsedRealtime());
            flowContext.put("load_campaign_status", "init");
            flowContext.put("extraMap", extras);

            // can_close_ad is copied only when the caller supplied it, so an absent key stays
            // absent in the context.
            if (null != extras && extras.containsKey("can_close_ad")) {
                flowContext.put("can_close_ad", extras.get("can_close_ad"));
            }


            if (!TextUtils.isEmpty(mediation)) {
                flowContext.put("mediation", mediation);
            }
            // onAdComplete reads this flag back to decide whether to clear loadInProgress and
            // notify the developer.
            flowContext.put("is_auto_load", isAutoLoad);

            // 3. 执行请求流程
            AdFlowManager flowManager = session.flow;
            // The context, the flow manager and the model are linked to each other before
            // startFlow, so the flow starts with all of them in place.
            flowManager.flowContext = flowContext;
            flowContext.componentHolder = flowManager;
            flowManager.adModel = adModel;
            flowManager.startFlow();

            // Only auto loads track a "load" event here, marked with is_dev_call false.
            if (isAutoLoad) {
                TrackEventData loadEvent = new TrackEventData(flowContext, "load");
                DravivanIds ids = getDravivanIds(flowContext);
                String unitId;
                // The unit id prefers the flow's ids, then adModel, then an empty string.
                if (!TextUtils.isEmpty(ids.getUnitId())) {
                    unitId = ids.getUnitId();
                } else if (adModel != null) {
                    unitId = adModel.getUnitId();
                } else {
                    unitId = "";
                }
                loadEvent.adUnitId = unitId;
                TrackManager.getInstance().track(
                        loadEvent
                                .putData("unit_id", unitId)
                                .putData("is_dev_call", false));
            }


        } catch (Exception e) {
            // 异常处理
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerAdController] loadAd Failed: " + e);
            // Clearing the flag after a failure keeps the next developer load from being rejected
            // as already loading.
            if (!isAutoLoad) {
                loadInProgress.set(false);
            }
        }
    }


    public void showAd(ComponentContext flowContext) {

        AdCallback callback = this.callback;

        try {


            // The show event is tracked with this fresh id before any readiness check, so it is
            // recorded even when the show then fails.
            String showId = UUID.randomUUID().toString();

            TrackEventData showEvent = new TrackEventData(flowContext, "show")
                    .putData("show_id", showId);
            DravivanIds ids = getDravivanIds(flowContext);
            String unitId;
            if (!TextUtils.isEmpty(ids.getUnitId())) {
                unitId = ids.getUnitId();
            } else if (adModel != null) {
                unitId = adModel.getUnitId();
            } else {
                unitId = "";
            }
            TrackManager.getInstance().track(showEvent.putData("unit_id", unitId));

            //检查是否初始化sdk
            if (!VallaNiaAds.isSdkInitialized()) {
                // The SDK-not-initialized error is raised only when a callback is registered.
                if (null != callback) {
                    super.onAdError((ComponentContext) null, ComponentError.create(ComponentError.SHOW_FAILED_SDK_NOT_INITIALIZED));
                }

                return;
            }


            AdSession session = (AdSession) flowContext.get("ad_session");

            // For a valid session, showSession runs directly. Otherwise the session is marked with
            // the show id and recovery is attempted.
            if (AdResponseValidator.isValid(session)) {//判断是否有效

                showSession(session, showId);

            } else {


                SessionMarker.mark(session, showId);

                // Without a unit id, recovery has nothing to look up, so the show fails as not
                // ready.
                if (adModel == null || adModel.getUnitId() == null) {

                    if (null != callback) {
                        super.onAdError((ComponentContext) null, ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY));

                    }
                    return;
                }

                //恢复
                AdQueueRecoveryManager manager = recoveryManager;
                String recoveryUnitId = adModel.getUnitId();
                BannerResultCallback resultCallback = new BannerResultCallback(this, flowContext, callback, showId);
                // A non-null but empty unit id skips the task and completes the callback at once
                // with null.
                if (TextUtils.isEmpty(recoveryUnitId)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager [recoveryBannerSession] >> UnitId is empty, skip recovery");
                    resultCallback.onResult(null);
                    return;
                }
                // Recovery runs asynchronously; the outcome reaches BannerResultCallback, and
                // showAd returns without reporting anything itself.
                ThreadPoolManager.executeAsync(new BannerSessionRecoveryTask(manager, recoveryUnitId, resultCallback), "recoverySessionForBannerAsync");
                return;

            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerAdController] show Failed: " + e);
            if (null != callback) {
                super.onAdError((ComponentContext) null, ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY));
            }
        }

    }


    /**
     * Validity is checked again because this public method can be reached with any session, not
     * only one already checked by showAd.
     */
    public void showSession(AdSession session, String showId) {
        AdCallback callback = this.callback;

        if (!AdResponseValidator.isValid(session)) {

            SessionMarker.mark(session, showId);
            if (null != callback) {
                super.onAdError((ComponentContext) null, ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY));
            }

            return;

        }


        ComponentContext flowContext2 = session.flow.flowContext;

        // These keys hold the ad that the load flow selected; they are read here only for logging.
        String sourceUnitId = (String) flowContext2.get("current_used_ad_id");
        String source = (String) flowContext2.get("current_used_ad_source");
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Showing ad: " + sourceUnitId + " (source: " + source + ")");
        // The selected ad and show id are copied under show keys, so the "show" scene works on the
        // ad chosen during loading.
        flowContext2.put("show_ad", flowContext2.get("current_ad"));
        flowContext2.put("show_id", showId);


        //启动流程
        AdFlowManager flowManager = session.flow;
        // isShowPhase is set before the scene runs, so the flow sees it as soon as "show" starts.
        flowManager.flowContext.put("isShowPhase", true);
        flowManager.executeSceneById("show");

    }


    /**
     * The size defaults to 320x50 dp when there is no response. A response reporting 300x250
     * instead gives dpToPx(300) by dpToPx(250).
     */
    public VisibilityTrackingView createBannerView(AdResponse render, final ComponentContext flowContext2) {
        // Create ad view based on response
        int width = 320;
        int height = 50;

        if (render != null) {
            width = render.getRenderWidth();
            height = render.getRenderHeight();
        }


        VisibilityTrackingView bannerView = new VisibilityTrackingView(AppContextHolder.getInstance().getContext());
        VisibilityTrackingView finalBannerView = bannerView;
        bannerView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        Utils.dpToPx(width),
                        Utils.dpToPx(height)
                )
        );

        // The listener removes itself after its first run, so only the first visibility stores the
        // view and calls showAd.
        bannerView.setOnBecameVisibleListener(() -> {
            try {
                // Store banner view and show ad
                flowContext2.put("banner_content_view", finalBannerView);

                showAd(flowContext2);

                finalBannerView.setOnBecameVisibleListener(null);

            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerAdController] presenter start Failed: " + e);
            }
        });
        return bannerView;
    }


    @Override
    public void onAdComplete(ComponentContext flowContext) {


        // A null context counts as non-auto. A missing key gives null, which skips both clearing
        // the flag and notifying.
        Boolean isAutoLoad = flowContext == null ? Boolean.FALSE : (Boolean) flowContext.get("is_auto_load");
        if (isDevCall && isAutoLoad != null && !isAutoLoad) {
            // 横幅广告加载完成，清除加载状态
            loadInProgress.set(false);
        }


        try {

            Pair<AdResponse, String> r = AdResponseValidator.getAdResponse(flowContext);
            AdCallback callback = this.callback;
            // The developer is notified only for their own non-auto loads, and only through an
            // AdErrorCallback.
            if (callback != null && isDevCall && isAutoLoad != null && !isAutoLoad) {


                if (callback instanceof AdErrorCallback) {

                    AdErrorCallback adErrorCallback = (AdErrorCallback) callback;
                    // The banner view is handed to the developer before load success is tracked
                    // with the response and its companion string.
                    adErrorCallback.onAdComplete(getDravivanIds(flowContext), createBannerView(r.first, flowContext));


                    trackLoadSuccess(r.first, flowContext, r.second);


                }
            }


        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerAdController] onAdComplete Failed: " + e);
        }

    }


    @Override
    public void onAdPrepared(ComponentContext flowContext) {
        super.onAdPrepared(flowContext);
        // Cached responses for this context are removed after the base handling, both on
        // preparation and on error.
        AdResponseStatusManager.removeCachedResponses(flowContext);

    }

    @Override
    public void onAdError(ComponentContext flowContext, ComponentError error) {
        super.onAdError(flowContext, error);
        AdResponseStatusManager.removeCachedResponses(flowContext);

    }

    @Override
    public void onLeaveApp(ComponentContext flowContext) {


        AdCallback callback = this.callback;
        // Without an AdErrorCallback, nothing is notified and nothing is tracked.
        if (callback != null && (callback instanceof AdErrorCallback)) {
            AdErrorCallback adErrorCallback = (AdErrorCallback) callback;

            adErrorCallback.onLeaveApp(getDravivanIds(flowContext));


            // 发送离开应用事件（不影响核心功能，失败不阻断）
            try {
                TrackManager.getInstance().track(
                        new TrackEventData(flowContext, "leave_app"));
            } catch (Exception error) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] trackLeaveApp Exception: " + error);
            }

        }

    }


}
