/*
 * Decides whether an ad session may auto-load again or show an ad, reading and writing the
 * session's FlowContext under string keys. isSessionReady calls selectAdResponse, which runs each
 * candidate through isAdResponseReady. It then calls getAdSource to label the pick and writes the
 * chosen ad, its id and its source back to the context for later steps. canStartAutoLoad combines
 * global settings, the shown ad, network state, a caller-owned counter and a timestamp.
 * lastRecordTimes holds per-placement load times shared by every caller.
 */
package com.vallania.sdk.base.common.util;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.vallania.sdk.ads.banner.MessageFormatter;
import com.vallania.sdk.base.common.AdSession;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.DeviceNetworkState;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.SettingsManager;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiCallback;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.IsReadyApiProvider;
import com.vallania.sdk.flow.context.FlowContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AdControllerUtil {

    /**
     * Checks run in a fixed order and the first failing one returns false; any exception is logged
     * and also yields false. A shown banner or banner-video ad returns true before the mode, count
     * and interval checks, so autoLoadCount is not incremented on that path. Only a call that
     * passes every check increments autoLoadCount, which the caller owns and must reuse across
     * calls for the limit to hold.
     */
    public static boolean canStartAutoLoad(FlowContext flowContext, String placementId, int adType, AtomicInteger autoLoadCount, long autoLoadTime) {
        try {
            if (!TextUtils.isEmpty(placementId)) {
                return false;
            }
            // 判断是否禁用自动加载
            SettingsManager settingsManager = SettingsHolder.settingsManager;
            if (settingsManager.isAutoLoadDisabled()) {
                return false;
            }
            // 判断是否在支持的广告类型列表中
            int[] autoLoadAdTypes = settingsManager.settings.autoLoadAdTypes;
            if (autoLoadAdTypes == null) {
                return false;
            }
            if (autoLoadAdTypes.length <= 0) {
                return false;
            }
            boolean canAutoLoad = false;
            for (int autoLoadAdType : autoLoadAdTypes) {
                if (autoLoadAdType == adType) {
                    canAutoLoad = true;
                    break;
                }
            }
            if (!canAutoLoad) {
                return false;
            }

            // A value under show_ad that is not an AdResponse fails this cast, lands in the catch
            // and returns false.
            AdResponse adResponse = (AdResponse) flowContext.get("show_ad");
            if (adResponse != null) {
                if (adResponse.isBannerAdType()) {
                    return true;
                }
                if (adResponse.isBannerVideoAdType()) {
                    return true;
                }
            }
            // 设置判断是否允许自动加载
            if (settingsManager.settings.autoLoadMode == 1
                    && DeviceNetworkState.instance.getNetworkType() != 2) {
                // Reached only in mode 1 when the network type is not 2; any other mode skips this
                // rejection.
                return false;
            }
            // The limit is inclusive: with maxAutoLoadCount 3 and a count of 3 the load is
            // refused, so at most 3 increments happen below.
            if (settingsManager.settings.maxAutoLoadCount <= autoLoadCount.get()) {
                return false;
            }
            // 判断是否到了下次加载时间
            long load_interval = settingsManager.settings.autoLoadIntervalMs;
            // autoLoadTime must also come from SystemClock.elapsedRealtime; e.g. interval 30000,
            // autoLoadTime 100000 and now 120000 give 20000 < 30000, so the load waits.
            long current = SystemClock.elapsedRealtime();
            if (current - autoLoadTime < load_interval) {
                return false;
            }
            autoLoadCount.incrementAndGet();
            return true;
        } catch (Exception exception) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [AdControllerUtil] isCanStartAutoLoad Failed: ", exception));
        }
        return false;
    }

    /**
     * Maps a placement id to the wall-clock time (System.currentTimeMillis) of its last recorded
     * load; static and concurrent, so every caller shares one entry per placement.
     */
    public static final ConcurrentHashMap<String, AtomicLong> lastRecordTimes = new ConcurrentHashMap<>();
    /**
     * Check if session is ready to show ad
     * */
    public static boolean isSessionReady(AdSession session) {
        if (session == null) {
            return false;
        }
        try {
            FlowContext context = session.state.flowContext;

            // 尝试获取可用的广告
            AdResponse adToShow = selectAdResponse(session);

            // On failure the reason is left in the context under lastShowFailReason, and a later
            // success removes it after writing the chosen ad.
            if (adToShow == null) {
                session.state.flowContext.put("lastShowFailReason", "no available adResponse");
                return false;
            }

            // 找到可用广告，写入上下文
            context.put("current_ad", adToShow);
            context.put("current_used_ad_id", adToShow.getId());
            // selectAdResponse returns one of the two context entries that getAdSource compares
            // against, so the source is network or cache unless those entries change in between.
            context.put("current_used_ad_source", getAdSource(adToShow, session));
            context.remove("lastShowFailReason");

            return true;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Session ready check failed", e);
            return false;
        }
    }

    /**
     * 选择可用的广告
     * 优先顺序：网络广告 > 缓存广告
     */
    public static AdResponse selectAdResponse(AdSession session) {
        FlowContext flowContext = session.state.flowContext;
        // 1. 优先检查网络广告
        AdResponse networkAd = (AdResponse) flowContext.get("adResponse");
        // A network ad that exists but fails the readiness check falls through to the cached ad
        // rather than ending the search; the settings flag is passed on as checkLoadStatus.
        if (networkAd != null && isAdResponseReady(networkAd, flowContext, SettingsHolder.settingsManager.settings.enableCheckAdResponseReady)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Using network ad: " + networkAd.getId());
            return networkAd;
        }

        // 2. 检查缓存广告
        AdResponse cachedAd = (AdResponse) flowContext.get("cached_ad_response");
        if (cachedAd != null && isAdResponseReady(cachedAd, flowContext, SettingsHolder.settingsManager.settings.enableCheckAdResponseReady)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Using cached ad: " + cachedAd.getId());
            return cachedAd;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "No available ad found");
        // isSessionReady turns this null into the no available adResponse failure.
        return null;
    }

    /**
     * 获取广告来源
     */
    public static String getAdSource(AdResponse targetAd, AdSession session) {
        // Entries are matched by id, not identity, and the network entry is tried first, so an ad
        // whose id appears in both is reported as network.
        FlowContext flowContext = session.state.flowContext;
        AdResponse networkAd = (AdResponse) flowContext.get("adResponse");
        if (networkAd != null && networkAd.getId().equals(targetAd.getId())) {
            return "network";
        }

        AdResponse cachedAd = (AdResponse) flowContext.get("cached_ad_response");
        if (cachedAd != null && cachedAd.getId().equals(targetAd.getId())) {
            return "cache";
        }

        // unknown means the id matches neither context entry.
        return "unknown";
    }

    /**
     * 广告readiness检查
     */
    public static boolean isAdResponseReady(AdResponse adResponse, FlowContext flowContext, boolean checkLoadStatus) {
        try {
            if (adResponse == null || flowContext == null) {
                return false;
            }

            // 检查广告状态
            if (adResponse.getStatus() == 2) {
                return false;
            }

            // A registered IsReady provider takes precedence; without one, a new
            // IsReadyApiProvider is built for this call only.
            ApiProvider isReadProvider = ApiRegistry.instance.getProvider("IsReady");
            if (isReadProvider == null) {
                isReadProvider = new IsReadyApiProvider();
            }

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("adResponse", adResponse);

            // One-element arrays let the anonymous callback, which can only capture final locals,
            // hand back its result and error. They are read right after invoke returns, so only a
            // callback that runs before invoke returns counts; a later one is lost and the answer
            // stays false.
            final boolean[] isReady = new boolean[1];
            isReady[0] = false;
            final Exception[] exceptionArr = new Exception[1];
            exceptionArr[0] = null;
            isReadProvider.invoke("checkWithConfig", parameters, null, flowContext, checkLoadStatus, new ApiCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    // A null or non-Boolean result counts as not ready.
                    isReady[0] = result instanceof Boolean && (Boolean) result;
                }

                @Override
                public void onError(Exception error) {
                    exceptionArr[0] = error;
                }
            });
            // A reported error wins over any success value that was also delivered.
            if (exceptionArr[0] != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "IsReady check failed for ad: " + adResponse.getId(), exceptionArr[0]);
                return false;
            }
            return isReady[0];

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "isAdResponseReady failed for ad: " + adResponse.getId(), e);
            return false;
        }
    }

    /**
     * Prefers cached_ad_response, then memory_cache_ad, then adResponse, labelling each cached,
     * memory or network. The network branch is taken without a null check, so the pair's first
     * element can be null.
     */
    public static Pair getCachedAdPair(FlowContext flowContext) {
        Pair<AdResponse, String> cachedAdPair;
        if (flowContext.get("cached_ad_response") != null) {
            cachedAdPair = new Pair<>((AdResponse) flowContext.get("cached_ad_response"), "cached");
        } else if (flowContext.get("memory_cache_ad") != null) {
            cachedAdPair = new Pair<>((AdResponse) flowContext.get("memory_cache_ad"), "memory");
        } else {
            cachedAdPair = new Pair<>((AdResponse) flowContext.get("adResponse"), "network");
        }
        return cachedAdPair;
    }

    /**
     * Stores the current time for a placement only when its banner preloadCount is positive.
     */
    public static void recordLoadTime(String placementId) {
        try {
            if (SettingManager.instance.getPlacementSettings(AdType.BANNER, placementId).preloadCount <= 0) {
                return;
            }
            if (TextUtils.isEmpty(placementId)) {
                return;
            }

            // putIfAbsent settles two threads creating an entry at once: the loser adopts the
            // winner's AtomicLong, so both update the same map entry.
            AtomicLong timer = lastRecordTimes.get(placementId);
            if (timer == null) {
                timer = new AtomicLong(System.currentTimeMillis());
                AtomicLong oldTimer = lastRecordTimes.putIfAbsent(placementId, timer);
                if (oldTimer != null) {
                    timer = oldTimer;
                }
            }
            // Runs for new and existing entries alike, so the stored value is the time of this
            // call.
            timer.set(System.currentTimeMillis());

        } catch (Exception exception) {
        }
    }
}
