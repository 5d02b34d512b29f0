/*
 * Keeps one process-wide set of ad response ids that are marked as in use. Ids are added from a
 * flow context (markAsUsing) or directly by type (markAsUsedByVerify), checked with isUsed, and
 * removed with removeCachedResponses. Every path first calls isAdTypeEnabled, so the set is read
 * or changed only for the two checked ad types whose load-strategy setting equals 2. Exceptions
 * are logged and swallowed, so callers never see them, and a failed query answers false.
 */
package com.vallania.sdk.base.common;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.mobileads.adflow.AdModel;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AdResponseStatusManager {

    /**
     * 当前标记为正在使用的 ad response id
     */
    public static final CopyOnWriteArraySet<String> usedResponseIds =
            new CopyOnWriteArraySet<>();

    private static final AtomicInteger adResponseCounter =
            new AtomicInteger(0);

    private static final AtomicInteger adResponseUsingCounter =
            new AtomicInteger(0);

    // ================= Add / Remove ====================
    public static void markAsUsing(ComponentContext adContext, String id) {
        try {
            if (adContext == null || TextUtils.isEmpty(id)) {
                return;
            }

            AdType type = getAdTypeFromContext(adContext);

            if (!isAdTypeEnabled(type)) {
                return;
            }

            // Only the presence of the "show_ad" key is checked, so a context holding it is never
            // recorded, even with a null value under that key.
            if (adContext.containsKey("show_ad")) {
                return;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[AdResponseStatusManager] add response to set with v3, id = " + id);
            // Adding an id that is already in the set does nothing, so one removal clears it
            // however many times it was marked.
            usedResponseIds.add(id);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[AdResponseStatusManager] markAsUsing, Exception = " + e);
        }
    }
    /**
     * Works like markAsUsing but takes the type directly and has no context, so the "show_ad"
     * exclusion does not apply here.
     */
    public static void markAsUsedByVerify(AdType type, String id) {
        try {
            if ( TextUtils.isEmpty(id)) {
                return;
            }

            if (!isAdTypeEnabled(type)) {
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[AdResponseStatusManager] add response to set with CacheVerify, id = " + id);
            usedResponseIds.add(id);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[AdResponseStatusManager] markAsUsing, Exception = " + e);
        }
    }

    /**
     * Clears the mark for up to two responses in the context, the one under "adResponse" and the
     * one under "cached_ad_response". Each key is handled on its own, so a missing first entry
     * still lets the second be removed. A value that is not an AdResponse throws
     * ClassCastException, which is caught and logged and skips any later step.
     */
    public static void removeCachedResponses(ComponentContext adContext) {
        try {
            if (adContext == null || !isAdTypeEnabled(getAdTypeFromContext(adContext))) {
                return;
            }

            if(adContext.containsKey("adResponse")){
                AdResponse adResponse = (AdResponse)adContext.get("adResponse");
                if(adResponse != null){
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "[AdResponseStatusManager] remove adResponse, id = " + adResponse.getId());
                    usedResponseIds.remove(adResponse.getId());
                }
            }

            if(!adContext.containsKey("cached_ad_response")){
                return;
            }

            AdResponse cacheAdResponse = (AdResponse) adContext.get("cached_ad_response");

            if(cacheAdResponse == null){
                return;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[AdResponseStatusManager] remove cached_ad_response, id = " + cacheAdResponse.getId());
            usedResponseIds.remove(cacheAdResponse.getId());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[AdResponseStatusManager] markAsAllCompleted, Exception = " + e);
        }
    }

    // ================= Queries ====================

    public static boolean isUsed(AdType type, String id) {
        try {
            if (TextUtils.isEmpty(id)) {
                return false;
            }

            // A disabled type answers false even if the id is in the set. For example, an id added
            // while the strategy was 2 reads as unused after the setting changes.
            if (!isAdTypeEnabled(type)) {
                return  false;
            }
            boolean result = usedResponseIds.contains(id);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[AdResponseStatusManager] isUsed , id = " + id + "   result = " + result);
            return result;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[AdResponseStatusManager] isUsed, Exception = " + e);
            return false;
        }
    }

    /**
     * 这里用来设置什么类型的广告需要使用新的判断是否正在使用的方案
     */
    public static boolean isAdTypeEnabled(AdType type) {
        // Settings are read on every call, so a change takes effect at once. PRIMARY_CHECKED is
        // enabled only when adLoadStrategyForBanner is 2, and SECONDARY_CHECKED only when
        // adLoadStrategyForNative is 2. Any other type, including null, gives false before
        // settings are read.
        if (type != AdType.PRIMARY_CHECKED  && type != AdType.SECONDARY_CHECKED) {
            return false;
        }
        AppSettingManager settingManager = SettingsHolder.INSTANCE;
        if(type == AdType.PRIMARY_CHECKED){
            if(settingManager.response.adLoadStrategyForBanner == 2){
                return true;
            }
            return false;
        }
        if(settingManager.response.adLoadStrategyForNative == 2){
            return true;
        }

        return false;
    }

    // ================= Helpers ====================

    public static AdType getAdTypeFromContext(ComponentContext adContext) {
        // The value stays 0 when "default_ad_model" is missing or null, when it is not an AdModel,
        // or when adContext itself is null, since the exception is caught. AdType.fromValue(0)
        // then decides the result.
        int adTypeValue = 0;
        try {
            AdModel adModel = (AdModel) adContext.get("default_ad_model");
            if(adModel != null){
                adTypeValue = adModel.adType;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[AdResponseStatusManager] getAdTypeWithContext, Exception = " + e);
        }

        return AdType.fromValue(adTypeValue);
    }
}
