/*
 * Tracks which banner ad response ids are in use, in one process-wide set that other code can
 * query. markAsUsing adds an id when a banner flow uses a response that has not been shown,
 * markAsCacheVerified adds one after a cache check, and markAsAllCompleted removes them when the
 * flow ends. The saveAdUseStatus setting gates every add, remove and lookup: unless it equals 2,
 * nothing changes and isUsed reports false, even for ids still in the set.
 */
package com.vallania.sdk.base.common;

import android.text.TextUtils;

import com.vallania.sdk.base.common.executor.WorkExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.AppSettingManagerHolder;
import com.vallania.sdk.base.common.setting.SettingUpdateTask;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AdResponseStatusManager {

    /**
     * Shared by all callers on all threads. CopyOnWriteArraySet ignores duplicate adds and lets
     * printUsingIds iterate a snapshot while other threads add or remove.
     */
    public static final CopyOnWriteArraySet<String> usedIds = new CopyOnWriteArraySet<>();

    public static void markAsUsing(ComponentContext componentContext,String id) {
        try {
            if(componentContext == null){
                return;
            }
            if (TextUtils.isEmpty(id)) {
                return;
            }
            int adType = getAdType(componentContext);
            // Only banner flows are tracked. getAdType returns 0 when no model is present, so such
            // contexts are ignored.
            if (adType != CommonConstants.BANNER) {
                return;
            }
            if (!isSaveAdUseStatusEnabled()) {
                return;
            }
            //判断是否已经展示过
            if (componentContext.has("show_ad")) {
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdResponseStatusManager] add response to set with v3, id = " + id);
            usedIds.add(id);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdResponseStatusManager] markAsUsing, Exception = " + e);
        }
    }

    /**
     * Unlike markAsUsing, this needs no context and adds the id for any ad type, as long as the
     * setting is on.
     */
    public static void markAsCacheVerified(String id) {
        try {
            if (TextUtils.isEmpty(id)) {
                return;
            }
            if (!isSaveAdUseStatusEnabled()) {
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdResponseStatusManager] add response to set with CacheVerify, id = " + id);
            usedIds.add(id);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdResponseStatusManager] markAsUsing, Exception = " + e);
        }
    }

    public static void markAsAllCompleted(ComponentContext componentContext) {
        if(componentContext == null){
            return;
        }
        try {
            int adType = getAdType(componentContext);
            if (adType != CommonConstants.BANNER) {
                return;
            }
            // While the setting is off, ids stay in the set. isUsed also reports false while it is
            // off, so those ids stay hidden until it is turned on again.
            if (!isSaveAdUseStatusEnabled()) {
                return;
            }
            // Removes the ids of both the adResponse and the cached_ad_response entries, so an id
            // added by either add path is released. A missing key or a null value is skipped.
            if (componentContext.has("adResponse")) {
                AdResponse adResponse = (AdResponse)componentContext.get("adResponse");
                if (adResponse != null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdResponseStatusManager] remove adResponse, id = " + adResponse.getId());
                    usedIds.remove(adResponse.getId());
                }
            }
            if (componentContext.has("cached_ad_response")) {
                AdResponse adResponse = (AdResponse)componentContext.get("cached_ad_response");
                if (adResponse != null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdResponseStatusManager] remove cached_ad_response, id = " + adResponse.getId());
                    usedIds.remove(adResponse.getId());
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdResponseStatusManager] markAsAllCompleted, Exception = " + e);
        }
    }

    public static boolean isUsed(String id) {
        try {
            if (TextUtils.isEmpty(id)) {
                return false;
            }
            if (!isSaveAdUseStatusEnabled()) {
                return false;
            }
            boolean result = usedIds.contains(id);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdResponseStatusManager] isUsed , id = " + id + "   result = " + result);
            return result;

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdResponseStatusManager] isUsed, Exception = " + e);
            return false;
        }

    }

    /**
     * Schedules a settings refresh on every call, then tests the current value. Only 2 turns
     * tracking on; 0 or 1 leaves it off.
     */
    public static boolean isSaveAdUseStatusEnabled(){
        AppSettingManager settingManager = AppSettingManagerHolder.INSTANCE;
        WorkExecutor.execute(new SettingUpdateTask(settingManager, false, "isSaveAdUseStatusForBanner"), "AppSetting_checkUpdate");
        return settingManager.appSetting.saveAdUseStatus == 2;
    }

    /**
     * Returns 0 when the context has no default_ad_model, or when the value is not an AdFlowModel,
     * because the failed cast is caught.
     */
    public static int getAdType(ComponentContext componentContext) {
        int adType = 0;
        try {
            AdFlowModel adFlowModel = (AdFlowModel) componentContext.get("default_ad_model");
            if(adFlowModel != null){
                adType = adFlowModel.adType;
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdResponseStatusManager] getAdTypeWithContext, Exception = " + e);
        }
        return adType;
    }

    /**
     * Logs one line per id in the set, prefixed with scene; an empty set logs nothing.
     */
    public static void printUsingIds(String scene) {
        try {
            for (String id : usedIds) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, scene + "  >> [AdResponseStatusManager] printUsingIds, current use id = " + id);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdResponseStatusManager] printUsingId, Exception = " + e);
        }
    }

}
