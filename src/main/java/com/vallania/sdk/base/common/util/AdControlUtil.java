/*
 * Decides whether an auto-load may start and which ad in a flow context is ready to show.
 * isSessionReady asks getReadyAdResponse, which tests the network ad and then the cached ad
 * through isAdResponseReady. It then tags the winner with getAdSourceName and writes the outcome
 * into the flow context. Settings are read from AppSettingHolder.manager, and each read follows
 * the submission of an AppSettingInitTask to ExecutorManager.
 */
package com.vallania.sdk.base.common.util;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataProvider;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.AdSession;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.IsReadyApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AdControlUtil {

    /**
     * Returns true only when trigger is empty, the request-fail limit is not hit and triggerType
     * appears in autoLoadTrigger. After that, a banner or banner-video show_ad passes at once. Any
     * other ad must also pass the Wi-Fi, count and interval checks.
     */
    public static boolean canStartAutoLoad(ComponentContext ctx, String trigger, int triggerType, AtomicInteger autoLoadCount, long autoLoadLastTime) {
        try{
            // A non-empty trigger string rejects the auto-load outright.
            if (!TextUtils.isEmpty(trigger)) {
                return false;
            }
            AppSettingManager manager = AppSettingHolder.manager;
            if (manager.checkRequestFailLimit()) {
                return false;
            }
            ExecutorManager.execute(new AppSettingInitTask(manager, false, "autoLoadTrigger"), "AppSetting_checkUpdate");
            int[] triggers = manager.settings.autoLoadTrigger;
            if (triggers == null) {
                return false;
            }
            if (triggers.length <= 0){
                return false;
            }
            // Every path inside the match returns, so only the first matching entry is ever
            // evaluated.
            for (int type : triggers) {
                if (type == triggerType) {

                    AdResponse adResponse = (AdResponse) ctx.get("show_ad");
                    if (adResponse != null) {
                        // These banner returns do not increment autoLoadCount, so they are not
                        // limited by autoLoadMaxCount.
                        if (adResponse.isBannerAdType()) {
                            return true;
                        }
                        if (adResponse.isBannerVideoAdType()) {
                            return true;
                        }
                    }

                    ExecutorManager.execute(new AppSettingInitTask(manager, false, "autoLoadWifiOnly"), "AppSetting_checkUpdate");
                    // When autoLoadWifiOnly is 1, the network type reported by MetadataProvider
                    // must equal 2.
                    if (manager.settings.autoLoadWifiOnly == 1) {
                        int networkType = MetadataProvider.instance.getNetworkType();
                        if (networkType != 2) {
                            return false;
                        }
                    }
                    ExecutorManager.execute(new AppSettingInitTask(manager, false, "autoLoadMaxCount"), "AppSetting_checkUpdate");
                    // With a maximum of 3 and a count already at 3, the check returns false.
                    if (manager.settings.autoLoadMaxCount <= autoLoadCount.get()) {
                        return false;
                    }
                    ExecutorManager.execute(new AppSettingInitTask(manager, false, "autoLoadInterval"), "AppSetting_checkUpdate");
                    long autoLoadInterval = manager.settings.autoLoadInterval;
                    // autoLoadLastTime must come from SystemClock.elapsedRealtime, which counts
                    // milliseconds. For example, an interval of 30000 with the last load 10000 ms
                    // ago is rejected.
                    long realDuration = SystemClock.elapsedRealtime() - autoLoadLastTime;
                    if (realDuration < (autoLoadInterval)) {
                        return false;
                    }
                    // The count rises only when every check has passed, so rejected attempts are
                    // not counted.
                    autoLoadCount.incrementAndGet();
                    return true;
                }
            }
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AdControllerUtil] isCanStartAutoLoad Failed: ", e));
            return false;
        }
        return false;
    }

    /**
     * Returns true only if a ready ad exists. On success it records the ad, its id and its source
     * in the flow context. On failure it records a reason instead.
     */
    public static boolean isSessionReady(AdSession session2) {
        if (session2 == null) {
            return false;
        }
        try {
            AdResponse currentAd = getReadyAdResponse(session2);
            if (currentAd == null) {
                session2.flow.flowContext.put("lastShowFailReason", "no available adResponse");
                return false;
            }
            session2.flow.flowContext.put("current_ad", currentAd);
            session2.flow.flowContext.put("current_used_ad_id", currentAd.getId());
            String adSource = getAdSourceName(currentAd, session2);
            session2.flow.flowContext.put("current_used_ad_source", adSource);
            // Clears any failure reason left by an earlier failed check, so the context does not
            // contradict a success.
            session2.flow.flowContext.remove("lastShowFailReason");
            return true;

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"Session ready check failed", e);
            return false;
        }
    }

    /**
     * The network ad wins over the cached ad whenever both are ready. Returns null when neither is
     * present or ready, and each readiness test honours checkReadyWithIo.
     */
    public static AdResponse getReadyAdResponse(AdSession session2) {
        ComponentContext context = session2.flow.flowContext;

        AdResponse networkAdResponse = (AdResponse) context.get("adResponse");
        if (networkAdResponse != null) {

            AppSettingManager manager = AppSettingHolder.manager;
            ExecutorManager.execute(new AppSettingInitTask(manager, false, "checkReadyWithIO"), "AppSetting_checkUpdate");
            boolean checkReadyWithIO = manager.settings.checkReadyWithIo == 1;
            if (isAdResponseReady(networkAdResponse, context, checkReadyWithIO)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Using network ad: " + networkAdResponse.getId());
                return networkAdResponse;
            }
        }

        AdResponse cachedAdResponse = (AdResponse) context.get("cached_ad_response");
        if (cachedAdResponse != null) {

            AppSettingManager manager = AppSettingHolder.manager;
            ExecutorManager.execute(new AppSettingInitTask(manager, false, "checkReadyWithIO"), "AppSetting_checkUpdate");
            boolean checkReadyWithIO = manager.settings.checkReadyWithIo == 1;
            if (isAdResponseReady(cachedAdResponse, context, checkReadyWithIO)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Using cached ad: " + cachedAdResponse.getId());
                return cachedAdResponse;
            }
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "No available ad found");
        return null;
    }

    /**
     * Matches by id, so an ad whose id equals the network ad's id is reported as "network" even if
     * it is the cached object.
     */
    public static String getAdSourceName(AdResponse currentAd, AdSession session2) {
        ComponentContext context = session2.flow.flowContext;

        AdResponse networkAd = (AdResponse) context.get("adResponse");
        if (networkAd != null && networkAd.getId().equals(currentAd.getId())) {
            return "network";
        }

        AdResponse cachedAd = (AdResponse) context.get("cached_ad_response");
        if (cachedAd != null && cachedAd.getId().equals(currentAd.getId())) {
            return "cache";
        }

        return "unknown";
    }

    /**
     * Returns false for null input, status 2, a reported error or any exception. Otherwise it
     * returns the value the IsReady provider's callback wrote.
     */
    public static boolean isAdResponseReady(AdResponse adResponse, ComponentContext context, boolean checkWithIO) {
        if (adResponse == null || context == null) {
            return false;
        }

        try {
            if (adResponse.getStatus() == 2) {
                return false;
            }
            // Falls back to a fresh IsReadyApiProvider when none is registered under "IsReady".
            ApiProvider provider = ApiRegistry.instance.getApiProvider("IsReady");
            if (provider == null) {
                provider = new IsReadyApiProvider();
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("adResponse", adResponse);

            // Single-element arrays let the callback write results back to this method. Both are
            // read as soon as execute returns, so if nothing was written by then, the default
            // false stands.
            final boolean[] result = new boolean[]{false};
            final Exception[] errorHolder = {null};

            // The callback fills result and errorHolder
            provider.execute(
                    "checkWithConfig",
                    params,
                    null,
                    context,
                    checkWithIO,
                    new ReadyCheckCallback(result, errorHolder)
            );

            // A reported error wins over any result value.
            if (errorHolder[0] != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"IsReady check failed for ad: " + adResponse.getId(), errorHolder[0]);
                return false;
            }

            return result[0];
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"isAdResponseReady failed for ad: " + adResponse.getId(), e);
            return false;
        }
    }


    /**
     * Uses a different priority than getReadyAdResponse: cached, then memory, then network. It
     * performs no readiness check, so the network pair may hold a null ad.
     */
    public static Pair getCurrentAdPair(ComponentContext session) {
        Pair adInfo;
        if (session.get("cached_ad_response") != null) {
            adInfo = new Pair((AdResponse) session.get("cached_ad_response"),"cached");
        } else if(session.get("memory_cache_ad") != null) {
            adInfo = new Pair((AdResponse) session.get("memory_cache_ad"),"memory");
        } else {
            adInfo = new Pair((AdResponse) session.get("adResponse"),"network");
        }
        return adInfo;
    }

}
