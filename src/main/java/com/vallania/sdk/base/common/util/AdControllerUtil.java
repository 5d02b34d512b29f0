/*
 * Decides whether an ad session has a showable ad and whether an automatic load may start, keeping
 * its findings in the session's ComponentContext. getReadyAdResponse tries the network response
 * and then the cached one, passing each through isAdResponseReady, which asks the registered
 * IsReady provider. checkSessionReady wraps that and records the chosen ad, its id and the source
 * given by getAdSource. Along the way, failure codes go to ShowFailedDetailHelper's stash and
 * messages go to context keys that trackShowFailedDetail later reports. recordLoadTime stamps
 * per-key request times in a shared map.
 */
package com.vallania.sdk.base.common.util;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.AdSession;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.metadata.NetworkTypeHelper;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.AdUnitSettingHolder;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.IsReadyApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AdControllerUtil {

    /**
     * Wall-clock millisecond time of the latest recordLoadTime call per key; the concurrent map
     * and AtomicLong values let threads update entries without locking.
     */
    public static final ConcurrentHashMap<String, AtomicLong> lastRequestTimes = new ConcurrentHashMap<>();


    /**
     * Needs no fromPlacement, no hit request-failure limit and adType listed in autoLoadTrigger. A
     * banner or banner-video show_ad returns true at once, skipping the Wi-Fi, count and interval
     * checks and leaving the counter untouched. Otherwise lastAutoLoadTimeMsAtomic must be on the
     * elapsedRealtime clock; any exception gives false.
     */
    public static boolean isCanStartAutoLoad(ComponentContext flowContext, String fromPlacement, int adType, AtomicInteger autoLoadCountAtomic, long lastAutoLoadTimeMsAtomic) {
        try {
            if (!TextUtils.isEmpty(fromPlacement)) {
                return false;
            }
            AppSettingManager settings = SettingsHolder.settings;
            if (settings.checkRequestFailLimit()) {
                return false;
            }
            int[] autoLoadAdTypes = settings.config.autoLoadTrigger;
            if (autoLoadAdTypes == null) {
                return false;
            }
            if (autoLoadAdTypes.length <= 0) {
                return false;
            }
            boolean isMatched = false;
            for (int autoLoadAdType : autoLoadAdTypes) {
                if (autoLoadAdType == adType) {
                    isMatched = true;
                    break;
                }
            }

            if (!isMatched) {
                return false;
            }

            AdResponse cacheAdResponse = (AdResponse) flowContext.get("show_ad");
            if (cacheAdResponse != null) {
                if (cacheAdResponse.isBannerAdType()) {
                    return true;
                } else if (cacheAdResponse.isBannerVideoAdType()) {
                    return true;
                }
            }

            settings = SettingsHolder.settings;
            if (settings.config.autoLoadWifiOnly == 1 &&
                    NetworkTypeHelper.instance.getNetworkType() != 2) {
                return false;
            }

            // With autoLoadMaxCount 3, a count of 3 refuses; a count of 2 passes and becomes 3
            // below.
            if (settings.config.autoLoadMaxCount <= autoLoadCountAtomic.get()) {
                return false;
            }
            long autoLoadIntervalMs = settings.config.autoLoadInterval;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Example: interval 30000, last load at 100000 and now 120000 give 20000 < 30000, so
            // no load yet.
            if (elapsedRealtime - lastAutoLoadTimeMsAtomic < autoLoadIntervalMs) {
                return false;
            }
            // Only a fully passing check counts toward the cap; the last load time is left for the
            // caller to update.
            autoLoadCountAtomic.incrementAndGet();

            return true;
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AdControllerUtil] isCanStartAutoLoad Failed: ", e));
            return false;
        }
    }

    /**
     * A missing ad sets lastShowFailReason, and an exception stashes check.session; on success any
     * earlier lastShowFailReason is dropped.
     */
    public static boolean checkSessionReady(@Nullable AdSession adSession) {
        if (adSession == null) {
            return false;
        }

        try {
            AdResponse currentAd = getReadyAdResponse(adSession);
            if (currentAd == null) {
                adSession.flow.flowContext.put("lastShowFailReason", "no available adResponse");
                return false;
            }

            adSession.flow.flowContext.put("current_ad", currentAd);
            adSession.flow.flowContext.put("current_used_ad_id", currentAd.getId());
            adSession.flow.flowContext.put("current_used_ad_source", getAdSource(currentAd, adSession));
            adSession.flow.flowContext.remove("lastShowFailReason");

            return true;
        } catch (Exception e) {
            try {
                AdFlowManager adFlowManager = adSession.flow;
                if (adFlowManager != null) {
                    ShowFailedDetailHelper.saveFailStash(adFlowManager.flowContext, "check.session");
                }
            } catch (Exception ignored) {
            }
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "Session ready check failed", e);
            return false;
        }
    }

    /**
     * 优先级：networkAd（从AdResponse判断） > cachedAd（从AdResponse判断）
     */
    @Nullable
    public static AdResponse getReadyAdResponse(@NonNull AdSession adSession) {
        ComponentContext flowContext = adSession.flow.flowContext;
        // Clearing first means the stash, error-message and cache-time keys written below describe
        // only this call.
        ShowFailedDetailHelper.clearFailStash(flowContext);

        {
            AdResponse networkAd = (AdResponse) flowContext.get("adResponse");
            // The valid time, or 0 without an ad, is stored for each source so the failure report
            // always has a value.
            long cacheTime = (networkAd != null) ? networkAd.getValidTime() : 0L;
            flowContext.put("adResponse_cache_time", cacheTime);
            if (networkAd == null) {
                flowContext.put("adResponse_error_msg", "AdResponse is null");
                ShowFailedDetailHelper.saveFailStash(flowContext, "ad_null");
            } else {
                // Removed before the check so the message read afterwards belongs to this ad and
                // not an earlier one.
                flowContext.remove("ready_check_error_msg");
                boolean strictCheck = SettingsHolder.settings.config.strictReadyCheck == 1;
                if (isAdResponseReady(networkAd, flowContext, strictCheck)) {
                    VallaniaLog.log(AdLogEvent.CUSTOM, "Using network ad: " + networkAd.getId());
                    return networkAd;
                }
                String detailMsg = (String) flowContext.get("ready_check_error_msg");
                // When the check failed without leaving a message, for example the provider
                // answered not ready, a generic check.failed is recorded.
                if (TextUtils.isEmpty(detailMsg)) {
                    detailMsg = "check failed";
                    ShowFailedDetailHelper.saveFailStash(flowContext, "check.failed");
                }
                flowContext.put("adResponse_error_msg", detailMsg);
            }
        }

        {
            AdResponse cachedAd = (AdResponse) flowContext.get("cached_ad_response");
            long cacheTime = (cachedAd != null) ? cachedAd.getValidTime() : 0L;
            flowContext.put("cache_cache_time", cacheTime);
            if (cachedAd == null) {
                flowContext.put("cached_error_msg", "AdResponse is null");
                // saveFailStash keeps an earlier reason over ad_null, so a network ad that failed
                // as ad_invalid keeps that code when no cached ad exists.
                ShowFailedDetailHelper.saveFailStash(flowContext, "ad_null");
            } else {
                flowContext.remove("ready_check_error_msg");
                boolean strictCheck = SettingsHolder.settings.config.strictReadyCheck == 1;
                if (isAdResponseReady(cachedAd, flowContext, strictCheck)) {
                    VallaniaLog.log(AdLogEvent.CUSTOM, "Using cached ad: " + cachedAd.getId());
                    return cachedAd;
                }

                String detailMsg = (String) flowContext.get("ready_check_error_msg");
                if (TextUtils.isEmpty(detailMsg)) {
                    detailMsg = "check failed";
                    ShowFailedDetailHelper.saveFailStash(flowContext, "check.failed");
                }
                flowContext.put("cached_error_msg", detailMsg);
            }
        }

        VallaniaLog.log(AdLogEvent.CUSTOM, "No available ad found");
        return null;
    }

    @NonNull
    public static String getAdSource(AdResponse adResponse, AdSession adSession) {
        // Matches by id, network first: an id equal to both stored responses reports network, and
        // one matching neither reports unknown.
        ComponentContext flowContext = adSession.flow.flowContext;
        AdResponse networkAd = (AdResponse) flowContext.get("adResponse");
        if (networkAd != null) {
            if (networkAd.getId().equals(adResponse.getId())) {
                return "network";
            }
        }

        AdResponse cachedAd = (AdResponse) flowContext.get("cached_ad_response");
        if (cachedAd != null) {
            if (cachedAd.getId().equals(adResponse.getId())) {
                return "cache";
            }
        }
        return "unknown";
    }

    /**
     * Status 2 fails at once with code ad_invalid. Otherwise the registered IsReady provider, or a
     * new IsReadyApiProvider, runs checkWithConfig with the ad and the strict flag. The answer is
     * read from the arrays given to AdReadyCallback once execute returns.
     */
    public static boolean isAdResponseReady(@Nullable AdResponse adResponse, ComponentContext flowContext, boolean strict) {
        if (adResponse == null || flowContext == null) {
            return false;
        }
        try {
            if (adResponse.getStatus() == 2) {
                ShowFailedDetailHelper.saveFailStash(flowContext, "ad_invalid");
                flowContext.put("ready_check_error_msg", "AdResponse status is " + adResponse.getStatus());
                return false;
            }

            ApiProvider provider = ApiRegistry.instance.getProvider("IsReady");
            if (provider == null) {
                provider = new IsReadyApiProvider();
            }

            Map<String, Object> params = new HashMap<>();
            params.put("adResponse", adResponse);
            // Starts false, so if the callback has not set it by the time execute returns, the ad
            // counts as not ready.
            final boolean[] isReady = {false};
            final Exception[] invoke_exception = {null};
            provider.execute("checkWithConfig", params, null, flowContext, strict, new AdReadyCallback(isReady, invoke_exception));
            // An exception reported through the callback gets code check.invoke, while one thrown
            // by execute itself reaches the catch below as check.wrap.
            if (invoke_exception[0] != null) {
                ShowFailedDetailHelper.saveFailStash(flowContext, "check.invoke");
                flowContext.put("ready_check_error_msg", "IsReady exception: " + invoke_exception[0].getMessage());
                VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "IsReady check failed for ad: " + adResponse.getId(), invoke_exception[0]);
                return false;
            }
            return isReady[0];
        } catch (Exception e) {
            ShowFailedDetailHelper.saveFailStash(flowContext, "check.wrap");
            flowContext.put("ready_check_error_msg", "isAdResponseReady exception: " + e.getMessage());
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "isAdResponseReady failed for ad: " + adResponse.getId(), e);
            return false;
        }
    }


    /**
     * Picks cached_ad_response, then memory_cache_ad, then adResponse, labelled cached, memory and
     * network; a pair is always returned, but the network one may hold a null ad.
     */
    @Nullable
    public static Pair<AdResponse, String> getAdPair(ComponentContext flowContext) {
        if (flowContext.get("cached_ad_response") != null) {
            return new Pair<>((AdResponse) flowContext.get("cached_ad_response"), "cached");
        }
        if (flowContext.get("memory_cache_ad") != null) {
            return new Pair<>((AdResponse) flowContext.get("memory_cache_ad"), "memory");
        }
        return new Pair<>((AdResponse) flowContext.get("adResponse"), "network");
    }

    public static void recordLoadTime(String key) {
        try {
            // The default-type unit setting for key is read before key is checked for emptiness; a
            // non-positive loadLimit skips recording, and any exception is swallowed.
            if (AdUnitSettingHolder.instance.getSettings(AdType.DEFAULT, key).loadLimit <= 0) return;
            if (TextUtils.isEmpty(key)) return;
            AtomicLong lastTime = lastRequestTimes.get(key);
            if (lastTime == null) {
                lastTime = new AtomicLong(System.currentTimeMillis());
                // If another thread inserted first, its AtomicLong is reused so both writers
                // update the same entry.
                AtomicLong existing = lastRequestTimes.putIfAbsent(key, lastTime);
                if (existing != null) lastTime = existing;
            }
            lastTime.set(System.currentTimeMillis());
        } catch (Exception ignored) {
        }
    }

}
