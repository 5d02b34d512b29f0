package com.vallania.sdk.base.common.util;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.TaskSession;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.NetworkTypeHelper;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.common.setting.SettingProvider;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.IsReadyApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;

public abstract class AdReadyUtil {
    /**
     * Check if auto-load can be started
     */
    public static boolean canAutoLoad(String zoneId, int adType, AtomicInteger autoLoadCount, long lastLoadTime) {
        try {
            if (!TextUtils.isEmpty(zoneId)) {
                return false;
            }

            SettingManager settings = SettingProvider.manager;
            // Each setting is ensured loaded right before its field is read.
            settings.ensureLoaded("autoLoadTrigger", false);

            final int[] autoLoadAdTypes = settings.config.autoLoadAdTypes;
            // A null or empty type list disables auto-load entirely.
            if (autoLoadAdTypes == null || autoLoadAdTypes.length <= 0) {
                return false;
            }

            boolean adTypeAllowed = false;
            for (int autoLoadAdType : autoLoadAdTypes) {
                if (autoLoadAdType == adType) {
                    adTypeAllowed = true;
                    break;
                }
            }
            if (!adTypeAllowed) {
                return false;
            }

            settings = SettingProvider.manager;
            settings.ensureLoaded("autoLoadWifiOnly", false);
            final boolean autoLoadWifiOnly = settings.config.autoLoadWifiOnly == 1;
            // With the wifi-only flag set to 1, any network type other than 2 blocks auto-load.
            if (autoLoadWifiOnly && NetworkTypeHelper.instance.getNetworkType() != 2) {
                return false;
            }

            settings.ensureLoaded("autoLoadMaxCount", false);
            final int autoLoadMaxCount = settings.config.autoLoadMaxCount;
            // The count is compared before it is incremented. For example, with max 3 and count 3,
            // the load is refused.
            if (autoLoadMaxCount <= autoLoadCount.get()) {
                return false;
            }

            settings.ensureLoaded("autoLoadInterval", false);
            final long autoLoadInterval = settings.config.autoLoadInterval;
            // Elapsed time uses elapsedRealtime, so lastLoadTime must come from the same clock.
            // For example, last=10000, now=14000, interval=5000 gives a refusal.
            if ((SystemClock.elapsedRealtime() - lastLoadTime) < autoLoadInterval) {
                return false;
            }

            // The shared counter grows only when every check above passes.
            autoLoadCount.incrementAndGet();
            return true;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [AdControllerUtil] isCanStartAutoLoad Failed: ", e));
            return false;
        }
    }

    /**
     * Check if ad is ready to show.
     * @param session Task session
     * @return true if ad is ready to show
     */
    public static boolean isReadyToShow(TaskSession session) {
        try {
            // Find available ad response
            AdResponse currentAd = findAvailableAd(session);

            // The failure reason stays in the context until a later successful check removes it.
            if (currentAd == null) {
                session.task.context.put("lastShowFailReason", "no available adResponse");
                return false;
            } else {
                // Ad found and is ready
                session.task.context.put("current_ad", currentAd);
                session.task.context.put("current_used_ad_id", currentAd.getId());

                // Record which type of ad is being used
                String sourceType = getAdSource(currentAd, session);
                session.task.context.put("current_used_ad_source", sourceType);
                session.task.context.remove("lastShowFailReason");
                return true;
            }
        } catch (Exception e) {
            // Exceptions are recorded as the fail reason instead of propagating.
            session.task.context.put("lastShowFailReason", "Session ready check exception: " + e.getMessage());

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Session ready check failed", e);
            return false;
        }
    }

    /**
     * Find available ad with priority: Network Ad -> Cached Ad
     *
     * @param session Task session
     * @return Available AdResponse, or null if none found
     */
    public static AdResponse findAvailableAd(TaskSession session) {
        ComponentContext context = session.task.context;

        // Priority 1: Check network ad (freshly loaded)
        AdResponse networkAd = (AdResponse) context.get("adResponse");
        // A network ad that fails its ready check falls through to the cached ad.
        if (networkAd != null) {
            // Use config to determine if we should check with IO operations
            SettingManager settings = SettingProvider.manager;
            settings.ensureLoaded("checkReadyWithIO", false);
            boolean checkWithIO = settings.config.checkReadyWithIO;
            if (isAdReady(networkAd, context, checkWithIO)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Using network ad: " + networkAd.getId());
                return networkAd;
            }
        }

        // Priority 2: Check cached ad
        AdResponse cachedAd = (AdResponse) context.get("cached_ad_response");
        if (cachedAd != null) {
            // Use config to determine if we should check with IO operations
            SettingManager settings = SettingProvider.manager;
            settings.ensureLoaded("checkReadyWithIO", false);
            boolean checkWithIO = settings.config.checkReadyWithIO;
            if (isAdReady(cachedAd, context, checkWithIO)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Using cached ad: " + cachedAd.getId());
                return cachedAd;
            }
        }

        // No available ad found
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "No available ad found");
        return null;
    }

    /**
     * Determine the source type of the ad
     */
    public static String getAdSource(AdResponse ad, TaskSession session) {
        ComponentContext context = session.task.context;

        // Check if it's from network
        AdResponse networkAd = (AdResponse) context.get("adResponse");
        // An ad whose id matches both keys is reported as "network", since that key is checked
        // first.
        if (networkAd != null && networkAd.getId().equals(ad.getId())) {
            return "network";
        }

        // Check if it's from cache
        AdResponse cachedAd = (AdResponse) context.get("cached_ad_response");
        if (cachedAd != null && cachedAd.getId().equals(ad.getId())) {
            return "cache";
        }

        return "unknown";
    }

    /**
     * Check if an ad response is ready to show.
     *
     * @param adResponse The ad response to check
     * @param context    ComponentContext for callback execution
     * @param checkWithIO Passed on to the IsReady provider
     * @return true if the ad is ready to show, false otherwise
     */
    public static boolean isAdReady(AdResponse adResponse, ComponentContext context, boolean checkWithIO) {
        String checkMethod = "checkWithConfig";
        String errorMessage = "IsReady check failed for ad: ";
        // Null is rejected before any provider lookup.
        if (adResponse == null) {
            return false;
        }

        try {
            // Lightweight first check: status
            if (adResponse.getStatus() == 2) {
                return false;
            }

            ApiProvider provider = ApiRegistry.INSTANCE.getProvider("IsReady");
            // With no registered "IsReady" provider, a fresh IsReadyApiProvider is used.
            if (provider == null) {
                provider = new IsReadyApiProvider();
            }

            HashMap<String, Object> params = new HashMap<>();
            params.put("adResponse", adResponse);

            // Single-element arrays let the callback hand back results. They are read as soon as
            // execute returns, so if the callback has not run yet, the result is false.
            final boolean[] result = {false};
            final Exception[] error = {null};

            // The callback stores the ready flag in result and any failure in error
            provider.execute(checkMethod, params, null, context, checkWithIO, new ReadyResultCallback(result, error));

            // A reported error overrides any ready flag.
            if (error[0] != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, errorMessage + adResponse.getId(), error[0]);
                return false;
            }

            return result[0];
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "isAdResponseReady failed for ad: " + adResponse.getId(), e);
            return false;
        }
    }

    /**
     * Helper method to get cached or network ad with fallback
     */
    public static Pair<AdResponse, String> getCachedOrNetworkAd(ComponentContext context) {
        // Try cached ad first
        if (context.get("cached_ad_response") != null) {
            // The order here is cached, memory, network, unlike findAvailableAd. No readiness
            // check is made, and the final pair may hold a null ad.
            return new Pair<>((AdResponse) context.get("cached_ad_response"), "cached");
        }

        // Fallback to memory cache
        if (context.get("memory_cache_ad") != null) {
            return new Pair<>((AdResponse) context.get("memory_cache_ad"), "memory");
        }

        // Fallback to network ad
        return new Pair<>((AdResponse) context.get("adResponse"), "network");
    }
}
