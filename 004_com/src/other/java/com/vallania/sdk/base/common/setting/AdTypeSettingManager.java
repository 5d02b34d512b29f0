/*
 * Keeps per-ad-type settings fetched from the server and persists them to SharedPreferences as
 * JSON. checkUpdate lets only REWARDED_VIDEO through to fetchIfExpired. fetchIfExpired skips the
 * request when AdTypeSettingsUpdater.instance.isBlackDevice() is true, when the cached reward
 * setting has not expired, or when that type is already fetching. The queued request carries an
 * AdTypeSettingListener that calls onFetchFinished on both success and error. onFetchFinished
 * clears the fetching flag, stamps the update time, stores the result in settingsByType and writes
 * it through PrefsWriter, where getAdTypeSettingFromSp reads it back.
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestParams;
import com.vallania.sdk.base.common.prefs.PrefsEntry;
import com.vallania.sdk.base.common.prefs.PrefsRegistry;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.base.common.setting.model.AdTypeSettingResponse;
import com.vallania.sdk.base.common.setting.model.RewardSettingResponse;
import com.vallania.sdk.base.network.AdRequest;
import com.vallania.sdk.base.network.Networking;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class AdTypeSettingManager {

    /**
     * In-memory setting per ad type: fetchIfExpired seeds an empty entry on first use and
     * onFetchFinished replaces it with each fetched result.
     */
    public final ConcurrentHashMap<AdType, AdTypeSettingResponse> settingsByType = new ConcurrentHashMap<>();

    /**
     * Fetching flag per type. It is set to TRUE just before a request is queued and reset to FALSE
     * at the start of onFetchFinished; a missing entry counts as not fetching.
     */
    public final ConcurrentHashMap<AdType, Boolean> fetchingByType = new ConcurrentHashMap<>();

    /**
     * Always reads the REWARDED_VIDEO key. If the entry is missing, parsing throws (logged) or
     * fromJson gives null, an empty AdTypeSettingResponse is returned instead, so this method
     * never returns null.
     */
    public static AdTypeSettingResponse getAdTypeSettingFromSp() {

        AdType adType = AdType.REWARDED_VIDEO;
        AdTypeSettingResponse adTypeSettingResponse = null;

        try {

            // Prefix plus "rewarded_video", the same key updateAdTypeSettingToSp builds for
            // AdType.REWARDED_VIDEO, since it lowercases name().
            PrefsEntry prefsEntry = PrefsRegistry.getOrCreateProperty(PrefsRegistry.AD_TYPE_SETTING_PREFIX + "REWARDED_VIDEO".toLowerCase());

            if (prefsEntry != null) {
                // Entries from getOrCreateProperty are String-typed, so getValue takes the
                // getString branch and the cast holds.
                adTypeSettingResponse = AdTypeSettingResponse.fromJson((String) prefsEntry.getValue());
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [AdTypeSetting] getAdTypeSettingFromSp Failed: ", e));
        }

        if (adTypeSettingResponse == null) {
            adTypeSettingResponse = new AdTypeSettingResponse();
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " getAdTypeSettingFromSp, settingResponse = " + adTypeSettingResponse);

        return adTypeSettingResponse;
    }

    /**
     * Persists only the reward setting, as a nested JSON string under "reward_setting", and
     * overwrites the type's key. If toJson throws or returns null, the field is omitted and "{}"
     * is still written.
     */
    public static void updateAdTypeSettingToSp(AdType fetchedType, AdTypeSettingResponse adTypeSettingResponse) {
        try {

            String key = PrefsRegistry.AD_TYPE_SETTING_PREFIX + fetchedType.name().toLowerCase();
            PrefsEntry prefsEntry = PrefsRegistry.getOrCreateProperty(key);

            if (prefsEntry == null) {
                // Fallback entry for the same key; its String default matches the String passed to
                // setValue below.
                prefsEntry = new PrefsEntry(key, "");
            }

            JSONObject jsonObject = new JSONObject();
            try {
                String rewardSettingResult = RewardSettingResponse.toJson(adTypeSettingResponse.rewardSetting);
                if (rewardSettingResult != null) {
                    jsonObject.put("reward_setting", rewardSettingResult);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [AdTypeSetting] toJsonString Failed: ", e));
            }

            PrefsWriter.setValue(prefsEntry, jsonObject.toString());

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [AdTypeSetting] updateAdTypeSettingToSp Failed: ", e));
        }
    }

    /**
     * Entry point for callers. Every other ad type is logged and ignored, and any Exception from
     * the fetch path is caught and logged here rather than thrown.
     */
    public void checkUpdate(AdType adTypeToUpdate) {
        try {
            // 目前仅rewardSetting对应的是激励视频
            if (adTypeToUpdate != AdType.REWARDED_VIDEO) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adTypeToUpdate + " check update adtypesettings, but type is not reward, return");
                return;
            }

            fetchIfExpired(adTypeToUpdate);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, MessageFormatter.format("AppSetting checkUpdate failed, e", e));
        }
    }

    /**
     * Checks three conditions in order: the device check, expiry, then the fetching flag.
     * Otherwise it marks the type as fetching and queues an AdRequest.
     */
    public void fetchIfExpired(AdType adTypeToUpdate) {
        if (AdTypeSettingsUpdater.instance.isBlackDevice()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adTypeToUpdate + " check update adtypesettings, is black device, return");
            return;
        }

        // Seeds an empty response so the expiry check below has an object on the first call for
        // this type.
        if (!settingsByType.containsKey(adTypeToUpdate)) {
            settingsByType.put(adTypeToUpdate, new AdTypeSettingResponse());
        }

        // Fresh while rewardSetTime*1000 + lastUpdateTime >= now; the 1000L literal keeps the
        // product a long. Example: rewardSetTime 600 and lastUpdateTime 1,000,000 give 1,600,000,
        // so a call at 1,600,000 ms returns early and one at 1,600,001 fetches. A null
        // rewardSetting also counts as fresh and returns early.
        AdTypeSettingResponse adTypeSettingResponse = settingsByType.get(adTypeToUpdate);
        RewardSettingResponse rewardSetting;

        // rewardSetTime is in seconds, lastUpdateTime in milliseconds
        if (adTypeSettingResponse != null
                && ((rewardSetting = adTypeSettingResponse.rewardSetting) == null
                || rewardSetting.rewardSetTime * 1000L + rewardSetting.lastUpdateTime >= System.currentTimeMillis())) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adTypeToUpdate + " check update adtypesettings, but not expired, return");
            return;
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adTypeToUpdate + " check update adtypesettings, and adtypesettings is expired");
        Boolean isFetching = fetchingByType.get(adTypeToUpdate);
        if (isFetching != null && isFetching) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adTypeToUpdate + " check update adtypesettings, but is fetching, return");
            return;
        }

        // Set before queuing, so a second call made while the request is pending sees TRUE and
        // returns above.
        fetchingByType.put(adTypeToUpdate, Boolean.TRUE);

        Context context = ContextHolder.getInstance().getContext();
        RequestParams requestParams = new RequestParams(CommonConstants.getAdTypeSetting());
        // The server receives the numeric adTypeId, not the enum name.
        requestParams.addBody("ad_type", Integer.valueOf(adTypeToUpdate.adTypeId));

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adTypeToUpdate + " check update adtypesettings, start fetching");
        // The listener keeps this manager and the type, so the callback reaches onFetchFinished
        // for the right type.
        AdRequest adRequest = new AdRequest(context, requestParams, new AdTypeSettingListener(this, adTypeToUpdate));
        Networking.getCampaginRequestQueue(context).add(adRequest);
    }

    /**
     * Called with null on error. It then falls back to the cached entry but still stamps
     * lastUpdateTime with now, so a failed fetch also restarts the wait. With rewardSetTime 600,
     * the next request goes out no sooner than 600 s later.
     */
    public void onFetchFinished(AdType fetchedType, AdTypeSettingResponse adTypeSettingResponse) {

        try {
            fetchingByType.put(fetchedType, Boolean.FALSE);

            if (adTypeSettingResponse == null) {
                adTypeSettingResponse = settingsByType.get(fetchedType);
            }

            if (adTypeSettingResponse != null) {
                RewardSettingResponse rewardSetting = adTypeSettingResponse.rewardSetting;
                if (rewardSetting != null) {
                    rewardSetting.lastUpdateTime = System.currentTimeMillis();
                }

                settingsByType.put(fetchedType, adTypeSettingResponse);
                updateAdTypeSettingToSp(fetchedType, adTypeSettingResponse);
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [AdTypeSetting] onFetchFinished Failed: ", e));
        }
    }
}
