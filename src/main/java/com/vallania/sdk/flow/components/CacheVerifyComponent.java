/*
 * Decides whether a usable cached ad exists for the ad unit of the context's default AdModel, and
 * succeeds only when one is found. Auto-load runs, bidding requests and a missing model fail at
 * once. Otherwise the unit's database records are deleted. Banner formats then query the local
 * AdResponseStore through queryCachedAd, while other formats send a custom event whose
 * CustomParamsCallback looks up responses for the current sessions. Both paths end in
 * handleQueryResult, which stores a found response under "cached_ad_response", falls back to
 * "memory_cache_ad" and reports through notifyResult.
 */
package com.vallania.sdk.flow.components;

import android.text.TextUtils;

import com.vallania.sdk.base.common.AdResponseStatusManager;
import com.vallania.sdk.base.common.AdResponseStore;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.common.util.AdResponseComparator;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.api.DatabaseApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Cache verify component: checks whether a usable cached ad exists for the ad unit.
 */
@SceneComponent(value = "cache_verify", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class CacheVerifyComponent extends BaseComponent {

    /**
     * Each early exit reports LOAD_FAILED_INTERNAL_ERROR with its own internal message, so
     * failures can be told apart in tracking.
     */
    @Override
    public final void execute(ComponentContext context, MainThreadCallback executor, JSONObject sceneParams) {
        try {
            VallaniaLog.logDuration(16);
            // Stored before any notifyResult call, so failure tracking can read the scene id.
            this.sceneParams = sceneParams;

            // If autoload, skip
            Boolean isAutoload = (Boolean) context.get("is_auto_load");
            // A missing flag counts as not auto-load; only an explicit true stops the check.
            if (isAutoload != null && isAutoload) {
                notifyResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "auto load can not check cache"), context);
                return;
            }

            // A value of another type under this key throws a ClassCastException, which the outer
            // catch reports as a failure.
            AdModel adModel = (AdModel) context.get("default_ad_model");
            if (adModel == null) {
                notifyResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "default_ad_model is null in context"), context);
                return;
            }

            // Bidding request, skip
            String biddingRequestId = (String) context.get("biddingRequestId");
            // Any non-empty id marks a bidding request; both null and "" let the check go on.
            if (!TextUtils.isEmpty(biddingRequestId)) {
                notifyResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "bidding request can not check cache"), context);
                return;
            }

            final String adUnitId = adModel.getAdUnitId();
            // 按 unitId 删除该广告位的数据库记录
            ApiProviderManager manager = ApiProviderManager.getInstance();
            // The provider is created on the shared manager, so later users of ApiProviderManager
            // reuse this instance.
            if (manager.databaseProvider == null) {
                manager.databaseProvider = new DatabaseApiProvider();
            }
            // The delete is fired with a no-op callback and not awaited, and it is issued before
            // the empty-adUnitId check below.
            manager.databaseProvider.call("deleteByUnitId", adUnitId, null, context, true, (res) -> {});
            
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [CacheVerifyComponent] start, adUnitId = " + adUnitId);
            VallaniaLog.logDuration(17);

            if (TextUtils.isEmpty(adUnitId)) {
                notifyResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Cache Verify, adUnitId is empty"), context);
                return;
            }

            AdType adType = AdType.fromValue(adModel.adType);
            // Banner / bannerV3: query the local cache
            if (adType == AdType.BANNER || adType == AdType.BANNER_V3) {
                AppSettingManager appSettingManager = SettingsHolder.appSettingManager;
                // BANNER reads bannerCacheVerify and BANNER_V3 reads bannerV3CacheVerify; only 0
                // disables the check, so a value such as 1 lets the query run.
                int enableCache = (adType == AdType.BANNER) ? appSettingManager.response.bannerCacheVerify : appSettingManager.response.bannerV3CacheVerify;
                if (enableCache == 0) {
                    // Config disallows cache check, treated as failure
                    notifyResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "disable CacheVerify for Banner"), context);
                    return;
                }

                // Query cache, the result is handled by QueryResultCallback
                queryCachedAd(adUnitId, adType, new QueryResultCallback(this, context, executor));
                // Returning right away is enough because queryCachedAd calls handleQueryResult
                // itself before it returns.
                return;
            }

            // Other formats: query the current ad sessions through a custom event
            VallaniaLog.logDuration(18);
            // Created outside the inner try so that its catch can still pass a null result and
            // finish the flow.
            QueryResultLogCallback queryCallback = new QueryResultLogCallback(this, context, executor);
            try {
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("custom_event", "custom_obtain_current_ad_sessions");
                // CustomParamsCallback treats a List answer as session ids and any other answer as
                // no result.
                customParams.put("custom_params", new CustomParamsCallback(adUnitId, queryCallback));

                context.componentHolder.sendCustomEvent(customParams);
            } catch (Exception e) {
                // Event could not be sent: go on without a query result
                queryCallback.onResult(null);
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Cache verification failed", e);
            notifyResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Cache verification failed " + e.getMessage()), context);
        }
    }


    /**
     * Any AdResponse from the query wins, and a null or non-AdResponse result falls back to the
     * context's memory cache. Only a query hit is stored under "cached_ad_response", so a
     * memory-cache hit succeeds without that key being set.
     */
    public final void handleQueryResult(ComponentContext context, Object customResult, MainThreadCallback executor) {
        try {
            boolean hasCached;
            try {
                AdResponse cachedResponse = null;

                if (customResult instanceof AdResponse) {
                    cachedResponse = (AdResponse) customResult;
                }

                if (cachedResponse != null) {
                    context.put("cached_ad_response", cachedResponse);
                } else {
                    // Otherwise fall back to the memory cache
                    cachedResponse = (AdResponse) context.get("memory_cache_ad");
                }

                // Has cache = cachedResponse != null
                hasCached = (cachedResponse != null);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "handleQueryResult, e = ", e);
                // An exception here, such as "memory_cache_ad" holding another type, is reported
                // as a cache miss rather than rethrown.
                hasCached = false;
            }

            VallaniaLog.logDuration(20);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Cache verification finished, componentResult = " + hasCached);

            // 命中缓存
            if (hasCached) {
                VallaniaLog.logDuration(21);
                notifyResult(executor,true, null, context);
                return;
            }

            // 无缓存：告知缓存校验未命中
            VallaniaLog.logDuration(22);
            notifyResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Current no Cached response"), context);

        } catch (Exception e) {
            // Catches exceptions raised while reporting, so the component still reports one
            // failure.
            notifyResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Cache verification failed " + e.getMessage()), context);
        }
    }

    /**
     * Reads up to videoCacheCount responses for the unit and sorts them if the setting asks for
     * it. It picks the first response not yet marked used that DownloadChecker reports as
     * downloaded, and marks it used so a later query skips it. The result goes straight to
     * handleQueryResult through the callback, which is cast to QueryResultCallback to reach the
     * component.
     */
    public static void queryCachedAd(String adUnitId, AdType adType, ApiResultCallback callback) {
        try {
            // 查询条数上限取自配置
            int videoCacheCount = SettingsHolder.appSettingManager.response.videoCacheCount;
            List<AdResponse> responses = AdResponseStore.Companion.getInstance().queryCached(videoCacheCount, adUnitId);

            int priorityStrategy;
            // Only BANNER uses the banner sort rule; every other type, BANNER_V3 included, uses
            // the native setting's rule.
            if (adType == AdType.BANNER) {
                priorityStrategy = AdSettingManager.Companion.getBannerSetting().sortRule;
            } else {
                priorityStrategy = AdSettingManager.Companion.getNativeSetting().sortRule;
            }
            // A sortRule of 1 sorts with AdResponseComparator; any other value keeps the order the
            // store returned.
            boolean shouldSort = priorityStrategy == 1;

            if (shouldSort) {
                ConcurrentHashMap validStates = AdResponseValidator.stateMap;
                Collections.sort(responses, new AdResponseComparator());
            }

            AdResponse validResponse = null;
            for (AdResponse response : responses) {
                boolean isUsed = AdResponseStatusManager.isUsed(adType, response.getId());
                if (isUsed) {
                    continue;
                }

                if (DownloadChecker.isDownloaded(response, true)) {
                    validResponse = response;
                    break;
                }
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "custom_obtain_current_ad_sessions, validResponse = " + validResponse);

            if (validResponse != null) {
                // Marked before the result is handed on, so the response is already reserved when
                // handleQueryResult reports success.
                AdResponseStatusManager.markAsUsedByVerify(adType, validResponse.getId());
            }

            QueryResultCallback queryCallback = ((QueryResultCallback) callback);
            queryCallback.component.handleQueryResult(queryCallback.context, validResponse, queryCallback.executor);

        } catch (Exception e) {
            // On any exception the result is passed as null, so handleQueryResult still finishes
            // the flow with the memory-cache fallback or a miss.
            QueryResultCallback queryCallback = ((QueryResultCallback) callback);
            queryCallback.component.handleQueryResult(queryCallback.context, null, queryCallback.executor);
        }
    }

}
