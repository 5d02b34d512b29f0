/*
 * Keeps per-unit ad settings in memory under keys such as "reward_42" (the lower-cased format
 * name, an underscore, then the unit id), refetches them from the server once they expire, and
 * saves them to shared preferences. getAdUnitSetting and checkUpdateImpl both insert an empty
 * placeholder the first time they see a key. checkUpdateImpl then adds the type-level interval to
 * the stored lastUpdateTime, compares the result with the current time, flags the key as fetching
 * and queues a SettingsRequest. AdUnitSettingResponseListener reports back through
 * onFetchFinished, which clears the flag, stamps the time, stores and saves the setting, and
 * records the key in a persisted list.
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.MessageUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestParameter;
import com.vallania.sdk.base.common.prefs.PrefsEntry;
import com.vallania.sdk.base.common.prefs.PrefsRegistry;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.base.common.setting.model.AdTypeSettingResponse;
import com.vallania.sdk.base.common.setting.model.AdUnitSettingResponse;
import com.vallania.sdk.base.common.setting.model.RewardSettingResponse;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.SettingsRequest;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

/**
 * 使用单例进行管理
 */
public final class AdUnitSettingManager {

    /**
     * Maps a key such as "reward_42" to its AdUnitSettingResponse. Entries start as empty
     * placeholders until onFetchFinished stamps or replaces them.
     */
    public final ConcurrentHashMap adUnitSettings = new ConcurrentHashMap<>();
    /**
     * Uses the same keys and holds Boolean.TRUE while a request for that key is outstanding, so
     * checkUpdateImpl skips the key; onFetchFinished sets it back to FALSE.
     */
    public final ConcurrentHashMap fetchingFlags = new ConcurrentHashMap<>();

    // key list 所有的 key
    // add key : onFetchFinished
    public final CopyOnWriteArraySet unitIds = new CopyOnWriteArraySet<>();

    /**
     * Only REWARD has per-unit settings; other formats get a default one.
     *
     * @param adFormat ad type
     */
    public final AdUnitSettingResponse getAdUnitSetting(AdType adFormat, String unitId) {
        // The default returned here, and for an empty unit id, is a new object on each call and is
        // never put in the map.
        if (adFormat != AdType.REWARD) {
            return new AdUnitSettingResponse();
        }
        if (TextUtils.isEmpty(unitId)) {
            return new AdUnitSettingResponse();
        }
        String key = new StringBuilder().append(adFormat.name().toLowerCase()).append("_").append(unitId).toString();
        if (!TextUtils.isEmpty(key)) {
            // The first lookup stores an empty placeholder, so later calls here and in
            // checkUpdateImpl all find the same object.
            if (!adUnitSettings.containsKey(key)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        MessageUtils.format("    >> [AdUnitSetting] no AdUnitSetting in map, will check sp, ", key));
                // placeholder until a fetched setting arrives
                AdUnitSettingResponse settingResponse = new AdUnitSettingResponse();
                adUnitSettings.put(key, settingResponse);
            }
            AdUnitSettingResponse response = (AdUnitSettingResponse) adUnitSettings.get(key);
            if (response != null) {
                return response;
            } else {
                return new AdUnitSettingResponse();
            }
        }
        return new AdUnitSettingResponse();
    }

    /**
     * Fetches the unit's setting from the server when it is expired; only REWARD is supported.
     *
     * @param adFormat ad type
     * @param unitId   unit id
     */
    public final void checkUpdate(AdType adFormat, String unitId) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, unitId + " AdUnitSetting checkUpdate ,adFormat = " + adFormat + "  unitId = " + unitId);
            if (adFormat != AdType.REWARD) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, unitId + " AdUnitSetting checkUpdate , format is not reward, return");
                return;
            }
            if (TextUtils.isEmpty(unitId)) {
                return;
            }
            checkUpdateImpl(adFormat, unitId);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, unitId + " AdUnitSetting checkUpdate failed, e" + e);
        }
    }

    /**
     * Checks neither the format nor the unit id; checkUpdate does both and catches anything thrown
     * here.
     */
    public final void checkUpdateImpl(AdType adFormat, String unitId) {
        // check memory
        String key = new StringBuilder().append(adFormat.name().toLowerCase()).append("_").append(unitId).toString();
        if (!TextUtils.isEmpty(key)) {
            if (!adUnitSettings.containsKey(key)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        MessageUtils.format("    >> [AdUnitSetting] no AdUnitSetting in map, will check sp, ", key));
                // placeholder until a fetched setting arrives
                AdUnitSettingResponse settingResponse = new AdUnitSettingResponse();
                adUnitSettings.put(key, settingResponse);
            }
        }

        // 黑库 check
        if (SettingsHolder.instance.isBlackDevice()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    key + " AdUnitSetting checkUpdateImpl , is black device, return");
            return;
        }

        // check out of date
        AdUnitSettingResponse response = (AdUnitSettingResponse) adUnitSettings.get(key);

        long outOfDateTime = 0;
        if (response != null) {

            // Makes sure a type-level setting exists so the cast lookup below is not null. Without
            // a reward setting, the interval stays at Long.MAX_VALUE.
            if (!AdTypeSettingHolder.instance.settingsByType.containsKey(adFormat)) {
                AdTypeSettingHolder.instance.settingsByType.put(adFormat, new AdTypeSettingResponse());
            }
            AdTypeSettingResponse adTypeSettingResponse = (AdTypeSettingResponse) AdTypeSettingHolder.instance.settingsByType.get(adFormat);
            // update interval in seconds, taken from the reward setting of the format at ordinal 3
            long updateIntervalTime = Long.MAX_VALUE;
            RewardSettingResponse rewardSetting;
            if (adFormat.ordinal() == 3 && (rewardSetting = adTypeSettingResponse.rewardSetting) != null) {
                updateIntervalTime = rewardSetting.updateIntervalTime;
            }
            // Prevents long overflow in interval*1000 + lastUpdateTime. Example: an interval of
            // 3600 s and a lastUpdateTime of 1,000,000 ms give 3,600,000 + 1,000,000 = 4,600,000
            // ms. The default Long.MAX_VALUE takes the guarded branch, where a setting never
            // stamped (0) is due at once.
            if (updateIntervalTime > (Long.MAX_VALUE - response.lastUpdateTime) / 1000L) {
                // An interval too large to add never expires once the setting has been fetched.
                outOfDateTime = response.lastUpdateTime > 0 ? Long.MAX_VALUE : 0;
            } else {
                outOfDateTime = updateIntervalTime * 1000L + response.lastUpdateTime;
            }
        }

        // A zero or negative interval puts outOfDateTime at or before lastUpdateTime, so leftTime
        // is not positive and the setting counts as expired. A null response leaves outOfDateTime
        // at 0 with the same result.
        long leftTime = (outOfDateTime) - System.currentTimeMillis();
        if (leftTime <= 0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, key + " AdUnitSetting checkUpdateImpl , and AdUnitSetting is expired, leftTime = " + leftTime);
            // check is fetching
            Boolean isUpdating = (Boolean) fetchingFlags.get(key);
            if (isUpdating != null && isUpdating) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, key + " AdUnitSetting checkUpdateImpl , but is fetching, return");
                return;
            }
            fetchingFlags.put(key, Boolean.TRUE);

            Context context = ContextHolder.getInstance().getContext();
            RequestParameter p = new RequestParameter(CommonConstants.getAdUnitSetting());
            // pid is sent as an Integer, so unitId must parse as a decimal int. Otherwise
            // Integer.valueOf throws, and checkUpdate's catch logs the exception.
            p.addBody("pid", Integer.valueOf(unitId));

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, key + " AdUnitSetting checkUpdateImpl, start fetching");
            // The listener carries the composite key, so onFetchFinished receives "reward_42"
            // rather than "42".
            AdUnitSettingResponseListener listener = new AdUnitSettingResponseListener(this, key);
            SettingsRequest request = new SettingsRequest(context, p, listener);
            Networking.getCampaginRequestQueue(context).add(request);
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, key + " AdUnitSetting checkUpdateImpl , but not expired, return");
        }
    }

    /**
     * Called for both outcomes, with the composite key as the first argument. On error the
     * in-memory setting is kept but still stamped with the current time, so the next fetch waits a
     * full interval.
     */
    public final void onFetchFinished(String unitId, AdUnitSettingResponse adTypeSettingResponse) {
        try {
            // The flag is cleared first, so a later check can fetch again even if a step below
            // throws.
            fetchingFlags.put(unitId, Boolean.FALSE);
            AdUnitSettingResponse response = adTypeSettingResponse;
            if (response == null) {
                response = (AdUnitSettingResponse) adUnitSettings.get(unitId);
            }
            if (response != null) {
                response.lastUpdateTime = System.currentTimeMillis();
                adUnitSettings.put(unitId, response);
                saveToSp(unitId, response);
                try {
                    PrefsEntry<String> adTypeKeyList = PrefsRegistry.AD_UNIT_KEY_LIST;
                    // If the key-list entry is missing, the key is neither added to unitIds nor
                    // persisted; the setting itself has already been saved.
                    if (adTypeKeyList == null) {
                        return;
                    }
                    unitIds.add(unitId);
                    JSONArray jsonArray = new JSONArray(unitIds);
                    PrefsWriter.write(adTypeKeyList, jsonArray.toString());
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [AdUnitSetting] updateUnitIds Failed: ", e));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [AdUnitSetting] onFetchFinished Failed: ", e));
        }
    }

    /**
     * get setting from sp, by key
     * if null
     * create a new one
     * else
     * return correct settings
     */
    public static AdUnitSettingResponse loadFromSp(String key) {
        AdUnitSettingResponse settingResponse = null;
        try {
            if (!TextUtils.isEmpty(key)) {
                PrefsEntry<String> settingPrefs = PrefsRegistry.getOrCreateProperty(PrefsRegistry.AD_UNIT_SETTING_PREFIX + key);
                if (settingPrefs != null) {
                    String adTypeSettingJson = settingPrefs.getValue();
                    settingResponse = AdUnitSettingResponse.fromJson(adTypeSettingJson);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [AdUnitSetting] getAdTypeSettingFromSp Failed: ", e));
        }

        // An empty key, a missing entry, a parse failure or a null parse result all produce a
        // fresh default, so callers never get null.
        if (settingResponse == null) {
            settingResponse = new AdUnitSettingResponse();
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, key + " getAdTypeSettingFromSp, settingResponse = " + settingResponse);
        return settingResponse;
    }

    public static void saveToSp(String key, AdUnitSettingResponse adTypeSettingResponse) {
        try {
            if (!TextUtils.isEmpty(key)) {
                // The entry name is the setting prefix plus the composite key, which is the same
                // name loadFromSp reads.
                PrefsEntry<String> settingPrefs = PrefsRegistry.getOrCreateProperty(PrefsRegistry.AD_UNIT_SETTING_PREFIX + key);
                if (settingPrefs == null) {
                    settingPrefs = new PrefsEntry<>(PrefsRegistry.AD_UNIT_SETTING_PREFIX + key, "");
                }
                String json = AdUnitSettingResponse.toJson(adTypeSettingResponse);
                PrefsWriter.write(settingPrefs, json);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [AdUnitSetting] updateAdTypeSettingToSp Failed: ", e));
        }
    }
}
