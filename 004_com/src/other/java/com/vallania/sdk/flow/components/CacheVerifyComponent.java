/*
 * Decides whether an ad load can be served from cache instead of the network, and reports success
 * or failure through handleResult. start rejects auto loads, a missing default ad model and
 * bidding requests, then requests deletion of the database entries for the unit, and then rejects
 * an empty ad unit id. Banners go to queryCachedAd, which picks the first unused, valid campaign
 * from CampaignStore. Other ad types ask the action dispatcher for the current ad sessions, which
 * CurrentAdSessionsCallback filters. Both paths end in handleQueryResult, which stores a found
 * response under cached_ad_response and also treats a memory_cache_ad entry as a hit.
 */
package com.vallania.sdk.flow.components;

import android.text.TextUtils;

import com.vallania.sdk.base.common.AdResponseStatusManager;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.CampaignStore;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.AdTypeSettings;
import com.vallania.sdk.base.common.setting.model.AdTypeSettingResponse;
import com.vallania.sdk.base.common.setting.model.BannerSettingResponse;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.base.common.util.ExpireTimeComparator;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.api.DatabaseApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

@SceneComponent(value = "cache_verify", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class CacheVerifyComponent extends BaseComponent {

    /**
     * Each early exit calls handleResult with success false and returns. On the banner and session
     * paths the outcome arrives later through handleQueryResult. Any exception thrown before that
     * point is caught at the outer level and reported as a failure with its message.
     */
    @Override
    public final void start(final ComponentContext context, CallbackWrapper callback, JSONObject config) {
        try {
            VallaniaLog.logDuration(16);
            sceneJson = config;
            // 跳过自动加载的缓存验证
            Boolean isAutoLoad = (Boolean) context.get("is_auto_load");
            // Only an explicit true skips the check; when the key is missing, isAutoLoad is null
            // and the check goes on.
            if (isAutoLoad != null && isAutoLoad) {
                handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "auto load can not check cache"), context);
                return;
            }
            // The default ad model supplies both the ad unit id and the ad type, and the ad type
            // picks the banner path or the session path.
            final AdFlowModel defaultAdModel = (AdFlowModel) context.get("default_ad_model");
            if (defaultAdModel == null) {
                handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "default_ad_model is null in context"), context);
                return;
            }
            //  竞价请求不走缓存
            String bidToken = (String) context.get("bidToken");
            // A null bidToken and an empty bidToken both count as a non-bidding request.
            if (!TextUtils.isEmpty(bidToken)) {
                handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "bidding request can not check cache"), context);
                return;
            }
            final String adUnitId = defaultAdModel.getAdUnitId();
            // 按广告单元删除缓存
            ApiProviderManager manager = ApiProviderManager.getInstance();
            // The provider is created lazily on the shared manager, so the first caller installs
            // it and later callers reuse it.
            if (manager.databaseApiProvider == null) {
                manager.databaseApiProvider = new DatabaseApiProvider();
            }
            // This runs before the empty adUnitId check below, so the deletion is requested with
            // whatever value the model returned. The empty callback discards the deletion's
            // result.
            manager.databaseApiProvider.execute("deleteByUnitId", adUnitId, null, context, true, new ApiResultCallback() {
                @Override
                public void onResult(Object result) {

                }
            });
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [CacheVerifyComponent] start, adUnitId = " + adUnitId);
            VallaniaLog.logDuration(17);
            // TextUtils.isEmpty treats null and "" alike, so both end the check as a failure.
            if (TextUtils.isEmpty(adUnitId)) {
                handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Cache Verify, adUnitId is empty"), context);
                return;
            }

            //广告类型是banner
            if (defaultAdModel.adType == CommonConstants.BANNER) {
                AppSettingManager settingManager = AppSettingHolder.instance;
                // The update check is handed to ExecutorManager; bannerCacheVerify is read from
                // settingManager.setting straight after, and nothing here waits for that task.
                ExecutorManager.executeLight(new AppSettingInitTask(settingManager, false, "onlyUseBannerFromNetwork"), "AppSetting_checkUpdate");
                int bannerCacheVerify = settingManager.setting.bannerCacheVerify;
                // Only 0 turns the banner cache check off; any other value lets the query run.
                if (bannerCacheVerify == 0) {
                    //不走缓存
                    handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "disable CacheVerify for Banner"), context);
                    return;
                }
                // The outcome is reported later through handleQueryResult, not in this method.
                queryCachedAd(adUnitId, new BannerCacheQueryCallback(this, context, callback));
                return;
            }
            VallaniaLog.logDuration(18);
            // The same callback object serves both the dispatcher and the catch below. A dispatch
            // failure therefore still ends in handleQueryResult with a null result, which counts
            // as a miss unless memory_cache_ad is set.
            SessionQueryCallback resultCallback = new SessionQueryCallback(this, context, callback);
            try {
                HashMap<String, Object> params = new HashMap<>();
                params.put("custom_event", "custom_obtain_current_ad_sessions");
                // The dispatcher receives the event name and a CurrentAdSessionsCallback, which
                // filters the sessions it returns down to this adUnitId.
                params.put("custom_params", new CurrentAdSessionsCallback(adUnitId, resultCallback));
                context.actionDispatcher.dispatch(params);
            } catch (Exception e) {
                resultCallback.onResult(null);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Cache verification failed", e);
            handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Cache verification failed " + e.getMessage()), context);
        }
    }

    /**
     * Turns a lookup result into success or failure. An AdResponse is stored under
     * cached_ad_response and counts as a hit. Anything else, including null, falls back to whether
     * memory_cache_ad is present. For example, a null result with memory_cache_ad set still
     * succeeds, and cached_ad_response is left untouched.
     */
    public final void handleQueryResult(ComponentContext context, Object result, CallbackWrapper callback) {
        try {
            boolean cached;
            try {
                AdResponse componentResult = null;
                if (result instanceof AdResponse) {
                    componentResult = (AdResponse) result;
                }
                if (componentResult != null) {
                    context.put("cached_ad_response", componentResult);
                    cached = true;
                } else {
                    // The cast throws if memory_cache_ad holds another type; the inner catch then
                    // reports a miss instead of failing the whole method.
                    AdResponse memoryAd = (AdResponse) context.get("memory_cache_ad");
                    cached = memoryAd != null;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "handleQueryResult, e = ", e);
                cached = false;
            }
            VallaniaLog.logDuration(20);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Cache verification finished, componentResult = " + cached);
            if (cached) {
                VallaniaLog.logDuration(21);
                handleResult(callback, true, null, context);
            } else {
                VallaniaLog.logDuration(22);
                handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Current no Cached response"), context);
            }
        } catch (Exception e) {
            // Reached only when logging or handleResult in the hit or miss branch throws; it then
            // reports a failure carrying the exception message.
            handleResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Cache verification failed " + e.getMessage()), context);
        }
    }

    /**
     * 根据adUnitId获取缓存中可用广告
     *
     * @param adUnitId 广告单元ID
     * @param callback 回调
     */
    public static void queryCachedAd(String adUnitId, ApiResultCallback callback) {
        // validResponse stays null unless a campaign passes both checks. null is what the callback
        // receives on a miss or on any exception.
        AdResponse validResponse = null;
        try {
            // Trigger a settings update check before reading the ad type id.
            final AppSettingManager manager = AppSettingHolder.instance;
            ExecutorManager.executeLight(new AppSettingInitTask(manager, false, "queryAdResponseFromDbOnce"), "AppSetting_checkUpdate");
            int adTypeId = manager.setting.bannerAdTypeId;
            // Candidates are the store's valid campaigns for the banner ad type id from settings
            // and for this unit.
            ArrayList<AdResponse> responses = CampaignStore.instance.getStore().getValidCampaigns(adTypeId, adUnitId);
            AdTypeSettingResponse adTypeSetting = AdTypeSettings.instance.get(AdType.BANNER);
            // A missing banner setting is replaced in place by a default BannerSettingResponse, so
            // the sortRule read below never meets null.
            if (adTypeSetting.bannerSetting == null) {
                adTypeSetting.bannerSetting = new BannerSettingResponse();
            }
            // Only sortRule 1 reorders candidates with ExpireTimeComparator. With any other value
            // the store's order stands, and that order decides which valid campaign is picked.
            if (adTypeSetting.bannerSetting.sortRule == 1) {
                Collections.sort(responses, new ExpireTimeComparator());
            }
            // The first campaign that is not marked used and passes DownloadChecker.isValid wins.
            // For example, with candidates A (used), B (not valid) and C (valid), C is returned.
            for (AdResponse adResponse : responses) {
                if (AdResponseStatusManager.isUsed(adResponse.getId())) {
                    continue;
                }
                if (DownloadChecker.isValid(adResponse, true)) {
                    validResponse = adResponse;
                    break;
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "custom_obtain_current_ad_sessions, validResponse = " + validResponse);
            if (validResponse != null) {
                // The pick is marked as cache verified before the callback runs, so the status is
                // already set when handleQueryResult receives the response.
                AdResponseStatusManager.markAsCacheVerified(validResponse.getId());
            }
            callback.onResult(validResponse);
        } catch (Exception e) {
            callback.onResult(null);
        }
    }
}
