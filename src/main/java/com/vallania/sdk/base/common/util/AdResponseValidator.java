/*
 * Decides whether an ad may auto-load and whether a session has a usable ad, reading shared
 * settings from SettingsHolder and ad state from a flow's ComponentContext. checkSessionReady asks
 * getAvailableAd for the network ad first and then the cached ad. isAdReady vets each one through
 * the IsReady API provider, and the chosen ad and its source are written back into the context.
 * recordLoadTime keeps per-placement timestamps in one concurrent map that several public names
 * share. The methods after the section marker only forward to these.
 */
package com.vallania.sdk.base.common.util;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.vallania.sdk.base.common.AdSession;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.IsReadyApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AdResponseValidator {

    public static boolean canStartAutoLoad(ComponentContext context, String adUnitId, int adType, AtomicInteger loadRetryCount, long lastLoadTime) {
        try {
                if (!TextUtils.isEmpty(adUnitId)) {
                    return false;
                }
                // Auto-load stops at once when the app-wide request failure limit has been
                // reached.
                if (SettingsHolder.appLifecycleManager.checkRequestFailLimit()) {
                    return false;
                }
                // autoLoadTrigger lists the ad types allowed to auto-load, and a null or empty
                // list allows none.
                int[] autoTypes = SettingsHolder.appLifecycleManager.response.autoLoadTrigger;
                if (autoTypes != null) {
                    if (autoTypes.length <= 0) {
                        return false;
                    } else {
                        boolean canAutoLoad=false;
                        for(int currentAdType:autoTypes){
                            if(currentAdType==adType){
                                canAutoLoad=true;
                                break;
                            }
                        }
                        if(!canAutoLoad) return false;
                        // A banner or banner-video ad that is already shown returns true right
                        // away, skipping the Wi-Fi, count and interval checks and leaving
                        // loadRetryCount unchanged.
                        final AdResponse showAd=(AdResponse)context.get("show_ad");
                        if(showAd!=null){
                            if(showAd.isBannerAdType()){
                                return true;
                            }
                            if(showAd.isBannerVideoAdType()) return true;
                        }

                        final AppSettingManager var4 = SettingsHolder.appLifecycleManager;
                        // With autoLoadWifiOnly set to 1, only network type 2 is accepted.
                        if (var4.response.autoLoadWifiOnly == 1 && MetadataHolder.metadataManager.getNetworkType() != 2) {
                            return false;
                        }
                        // loadRetryCount is owned by the caller, and once it reaches
                        // autoLoadMaxCount no more auto-loads are allowed.
                        if(var4.response.autoLoadMaxCount<=loadRetryCount.get()){
                            return false;
                        }

                        //判断时间
                        long apiAdInterval = var4.response.autoLoadInterval;
                        // lastLoadTime must come from SystemClock.elapsedRealtime, and
                        // autoLoadInterval is compared in milliseconds. With an interval of 30000,
                        // a last load at 100000 and now at 120000, the difference of 20000 is too
                        // short and the result is false.
                        final long now= SystemClock.elapsedRealtime();
                        final long diff=now-lastLoadTime;
                        if(diff<apiAdInterval){
                            return false;
                        }
                        // The counter rises only here, so only a true result that passed every
                        // check above uses up an attempt.
                        loadRetryCount.incrementAndGet();
                        return true;
                    }
                } else {
                    return false;
                }
        }
        catch (Exception e) {
            // Any failure, such as missing settings, counts as not allowed.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdControllerUtil] isCanStartAutoLoad Failed: " + e);
            return false;
        }
    }

    /**
     * Maps a placement to the wall-clock time of its last recorded load, and
     * lastSuccessfulRequestTime, cache and stateMap below are this same map object.
     */
    public static final ConcurrentHashMap<String, AtomicLong> lastLoadTimes = new ConcurrentHashMap<>();

    public static boolean checkSessionReady(AdSession sess) {
        if (sess == null) {
            return false;
        }

        try {

            AdResponse usable = getAvailableAd(sess);
            ComponentContext ctxt = sess.flow.flowContext;

            if (usable != null) {
                // 缓存结果
                ctxt.put("current_ad", usable);
                ctxt.put("current_used_ad_id", usable.getId());
                ctxt.put("current_used_ad_source", getAdSource(usable, sess));
                // Clearing the old failure reason keeps a stale message from outliving a later
                // success.
                ctxt.remove("lastShowFailReason");
                return true;
            } else {
                ctxt.put("lastShowFailReason", "no available adResponse");
                return false;
            }
        } catch (Exception e) {
            // A session without a flow or flow context lands here and is reported as not ready.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Session ready check failed", e);
            return false;
        }
    }

    /**
     * sess must not be null, which checkSessionReady checks before calling in.
     */
    public static AdResponse getAvailableAd(AdSession sess) {
        ComponentContext ctxt = sess.flow.flowContext;

        // 优先级1: 网络加载的广告
        AdResponse netAd = (AdResponse) ctxt.get("adResponse");
        if (netAd != null) {
            // The strictReadyCheck setting is read on each call and passed to isAdReady as its
            // realtime flag.
            boolean strictMode = SettingsHolder.appLifecycleManager.response.strictReadyCheck == 1;
            if (isAdReady(netAd, ctxt, strictMode)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Using network ad: " + netAd.getId());
                return netAd;
            }
        }

        // 优先级2: 缓存广告
        AdResponse cacheAd = (AdResponse) ctxt.get("cached_ad_response");
        if (cacheAd != null) {
            boolean strictMode = SettingsHolder.appLifecycleManager.response.strictReadyCheck == 1;
            if (isAdReady(cacheAd, ctxt, strictMode)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Using cached ad: " + cacheAd.getId());
                return cacheAd;
            }
        }

        // This is reached when both entries are absent or neither passes isAdReady.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "No available ad found");
        return null;
    }

    public static String getAdSource(AdResponse ad, AdSession sess) {
        ComponentContext ctxt = sess.flow.flowContext;

        AdResponse netAd = (AdResponse) ctxt.get("adResponse");
        // Ads are matched by id, so when the network and cached entries share an id the result is
        // "network". "unknown" means neither entry matches.
        if (netAd != null && netAd.getId().equals(ad.getId())) {
            return "network";
        }

        AdResponse cacheAd = (AdResponse) ctxt.get("cached_ad_response");
        if (cacheAd != null && cacheAd.getId().equals(ad.getId())) {
            return "cache";
        }

        return "unknown";
    }

    public static boolean isAdReady(AdResponse ad, ComponentContext ctxt, boolean realtime) {
        if (ad == null || ctxt == null) {
            return false;
        }

        try {
            // Status 2 is rejected without consulting the IsReady provider.
            if (ad.getStatus() == 2) {
                return false;
            }

            ApiProvider readyApi = ApiRegistry.INSTANCE.getApiProvider("IsReady");
            if (readyApi == null) {
                // A fresh IsReadyApiProvider is used when none is registered under "IsReady".
                readyApi = new IsReadyApiProvider();
            }

            Map<String, Object> input = new HashMap<>();
            input.put("adResponse", ad);

            // SyncResultCallback fills these one-element arrays as output slots. They are read
            // right after execute returns, so a callback that fires later leaves the default false
            // and the ad counts as not ready.
            final boolean[] checkResult = {false};
            final Exception[] capturedErr = {null};

            readyApi.execute("checkWithConfig", input, null, ctxt, realtime,
                    new SyncResultCallback(checkResult, capturedErr));

            if (capturedErr[0] != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "IsReady check failed for ad: " + ad.getId(), capturedErr[0]);
                return false;
            }

            return checkResult[0];

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "isAdResponseReady failed for ad: " + ad.getId(), e);
            return false;
        }
    }

    public static Pair<AdResponse, String> getAdWithSource(ComponentContext ctx) {
        // Priority here is cached, then memory cache, then network, unlike getAvailableAd, and no
        // readiness check is made. When all three are absent the pair is (null, "network"), and
        // the cache label is "cached" rather than the "cache" used by getAdSource.
        if (ctx.get("cached_ad_response") != null) {
            return new Pair<>((AdResponse) ctx.get("cached_ad_response"), "cached");
        } else if (ctx.get("memory_cache_ad") != null) {
            return new Pair<>((AdResponse) ctx.get("memory_cache_ad"), "memory");
        } else {
            return new Pair<>((AdResponse) ctx.get("adResponse"), "network");
        }
    }

    public static void recordLoadTime(String placement) {
        try {
            // Timestamps are kept only for placements whose load limit is positive and whose name
            // is non-empty.
            if (AdSettings.adSettingManager.getPlacementSetting(AdType.DEFAULT, placement).loadLimit > 0
                    && !TextUtils.isEmpty(placement)) {
                AtomicLong last = lastLoadTimes.get(placement);
                if (last == null) {
                    last = new AtomicLong(System.currentTimeMillis());
                    // putIfAbsent settles a race between two first writers, and the loser adopts
                    // the stored AtomicLong so both update the same entry.
                    AtomicLong existing = lastLoadTimes.putIfAbsent(placement, last);
                    if (existing != null) {
                        last = existing;
                    }
                }
                // The time is set again even for a new entry, so the stored value is the latest
                // call's, and any exception is swallowed with nothing recorded.
                last.set(System.currentTimeMillis());
            }
        } catch (Exception e) {
        }
    }

    // ======== the names the controllers and components use ========

    public static final ConcurrentHashMap<String, AtomicLong> lastSuccessfulRequestTime = lastLoadTimes;
    public static final ConcurrentHashMap<String, AtomicLong> cache = lastLoadTimes;
    public static final ConcurrentHashMap<String, AtomicLong> stateMap = lastLoadTimes;

    public static boolean shouldAutoLoad(ComponentContext context, String adUnitId, int adType, AtomicInteger loadRetryCount, long lastLoadTime) {
        return canStartAutoLoad(context, adUnitId, adType, loadRetryCount, lastLoadTime);
    }

    public static boolean isSessionReady(AdSession sess) {
        return checkSessionReady(sess);
    }

    /**
     * isSessionValid and isValid also run the full readiness check, including its writes to the
     * flow context.
     */
    public static boolean isSessionValid(AdSession sess) {
        return checkSessionReady(sess);
    }

    public static boolean isValid(AdSession sess) {
        return checkSessionReady(sess);
    }

    public static AdResponse getAdResponse(AdSession sess) {
        return getAvailableAd(sess);
    }

    /**
     * Unlike getAdResponse(AdSession), this overload returns the ad with a source label, using
     * getAdWithSource's priority and no readiness check.
     */
    public static Pair<AdResponse, String> getAdResponse(ComponentContext ctx) {
        return getAdWithSource(ctx);
    }

    public static Pair<AdResponse, String> getValidResponse(ComponentContext ctx) {
        return getAdWithSource(ctx);
    }

    public static Pair<AdResponse, String> getAdResponseAndSource(ComponentContext ctx) {
        return getAdWithSource(ctx);
    }

    public static boolean isReady(AdResponse ad, ComponentContext ctxt, boolean realtime) {
        return isAdReady(ad, ctxt, realtime);
    }

    public static void recordRequestTime(String placement) {
        recordLoadTime(placement);
    }

    /**
     * Records the current time for the placement exactly as recordLoadTime does, and nothing is
     * checked or returned.
     */
    public static void checkUnit(String placement) {
        recordLoadTime(placement);
    }
}
