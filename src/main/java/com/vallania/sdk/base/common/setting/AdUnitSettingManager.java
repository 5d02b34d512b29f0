/*
 * Keeps per-unit ad settings in memory, fetches fresh copies from the server when they expire, and
 * persists them to preferences. Entries are keyed by the lowercase ad type name, an underscore and
 * the unit id. Callers look up entries with getAdUnitSetting and trigger refreshes with
 * checkUpdate. checkUpdate marks the key in fetchingMap and sends the request either once or
 * through host failover. Results return through onFetchFinished, which stamps the time, replaces
 * the cache entry, saves it and records the key. The three collections are concurrent because
 * lookups and fetch completions can run on different threads.
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefProperty;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.network.AdConfigRequest;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.OkHttpDirectRequester;
import com.vallania.sdk.base.network.TimeoutConfig;
import com.vallania.sdk.base.network.host.BidResultCallback;
import com.vallania.sdk.base.network.host.HostFailoverExecutor;
import com.vallania.sdk.base.common.StringUtils;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

/**
 * Instance state is shared by every caller holding the same manager. The static helpers only touch
 * preferences and the network.
 */
public final class AdUnitSettingManager {

    /**
     * The AdUnitSetting Cache
     */
    public final ConcurrentHashMap<String, AdUnitSetting> settingMap = new ConcurrentHashMap<>();

    /**
     * Holds true while a fetch for the key is in flight. checkUpdate sets it, and onFetchFinished
     * or the failure path in checkUpdate clears it. An absent entry counts as not fetching.
     */
    public final ConcurrentHashMap<String, Boolean> fetchingMap = new ConcurrentHashMap<>();

    /**
     * Composite keys that have completed at least one fetch. The whole set is rewritten to
     * preferences as a JSON array each time it grows.
     */
    public final CopyOnWriteArraySet<String> unitIds = new CopyOnWriteArraySet<>();

    /**
     * Sends one settings request and reports the outcome only through the listener. Any exception,
     * including a failed request build, becomes listener.onError instead of propagating.
     */
    public static void fetchAdUnitSetting(
            Context context,
            String adUnitSettingUrl,
            String adUnitId,
            int adLoadType,
            boolean adServerDomainEnable,
            TimeoutConfig networkConfig,
            final BidResultCallback listener
    ) {
        try {
            // With an empty URL nothing is sent, and the listener gets an IOException straight
            // away.
            if (TextUtils.isEmpty(adUnitSettingUrl)) {
                listener.onError(new IOException("invalid unitSetting url"));
                return;
            }
            BaseAdParameter settingParameter = new BaseAdParameter(adUnitSettingUrl);
            // Integer.valueOf throws NumberFormatException for a non-numeric unit id such as
            // "abc". The outer catch turns that into an error callback.
            settingParameter.addBody("pid", Integer.valueOf(adUnitId));
            settingParameter.addBody("ad_load_type", adLoadType);
            String fullUrl = settingParameter.getFullUrl();
            String stringBody = settingParameter.getStringBody();

            // When adServerDomainEnable is true, the request goes through OkHttp with the
            // AdUnitSettingParser. Otherwise it is queued on the Volley setting queue. Each call
            // takes exactly one of the two routes.
            if (adServerDomainEnable) {
                OkHttpDirectRequester.sendRequestWithTimeouts(
                        fullUrl,
                        stringBody,
                        networkConfig,
                        1,
                        new AdUnitSettingParser(adLoadType),
                        new AdUnitSettingDirectCallback(listener));
                return;
            }

            AdConfigRequest adConfigRequest = new AdConfigRequest(context,
                    settingParameter,
                    new AdUnitSettingVolleyListener(listener));
            Networking.getSettingRequestQueue().add(adConfigRequest);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdUnitSetting request once failed", e);
            listener.onError(e);
        }
    }

    /**
     * Never returns null. A missing preference, an empty id or a parse failure all fall back to
     * new AdUnitSetting(0).
     */
    public static AdUnitSetting loadSettingFromSp(String unitId) {
        AdUnitSetting adUnitSetting = null;
        try {
            if (!TextUtils.isEmpty(unitId)) {
                PrefProperty<String> adTypeSettingStr = PrefKeys.getProperty(PrefKeys.adUnitSettingPrefix + unitId);
                if (adTypeSettingStr != null) {
                    adUnitSetting = AdUnitSetting.fromJson(-1, adTypeSettingStr.getValue());
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdUnitSetting] getAdTypeSettingFromSp Failed: ", e));
        }

        if (adUnitSetting == null) {
            adUnitSetting = new AdUnitSetting(0);
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, unitId + " getAdTypeSettingFromSp, settingResponse = " + adUnitSetting);
        return adUnitSetting;
    }

    /**
     * If no property is registered for the key, one is created with an empty default so the write
     * can still happen. Failures are logged and swallowed.
     */
    public static void saveSettingToSp(String unitId, AdUnitSetting response) {
        try {
            if (!TextUtils.isEmpty(unitId)) {
                PrefProperty<String> prefProperty = PrefKeys.getProperty(PrefKeys.adUnitSettingPrefix + unitId);
                if (prefProperty == null) {
                    prefProperty = new PrefProperty<>(PrefKeys.adUnitSettingPrefix + unitId, "");
                }
                PrefStore.setValue(prefProperty, AdUnitSetting.toJson(response));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdUnitSetting] updateAdTypeSettingToSp Failed: ", e));
        }
    }

    /**
     * Fetch the unit ID setting from cache
     *
     * @param adType The target ad type
     * @param unitId The target unit id
     */
    public AdUnitSetting getAdUnitSetting(AdType adType, String unitId) {
        // Never returns null and never triggers a fetch. A null adType is treated as
        // AdType.UNKNOWN. For example, a null type with unit "42" looks up "unknown_42", and a
        // fresh default is cached there if the key is absent.
        if (adType == null) {
            adType = AdType.UNKNOWN;
        }
        try {
            // An empty unit id returns an uncached default, so no entry is ever created under a
            // "type_" key.
            if (TextUtils.isEmpty(unitId)) {
                return new AdUnitSetting(adType.code);
            }
            String key = adType.name().toLowerCase() + "_" + unitId;
            if (!TextUtils.isEmpty(key)) {
                if (!settingMap.containsKey(key)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdUnitSetting] no AdUnitSetting in map, will check sp, " + key);
                    settingMap.put(key, new AdUnitSetting(adType.code));
                }
            }
            AdUnitSetting setting = settingMap.get(key);
            if (setting == null) {
                return new AdUnitSetting(adType.code);
            }
            return setting;
        } catch (Exception e) {
            return new AdUnitSetting(adType.code);
        }
    }


    /**
     * Check if we should update the setting
     *
     * @param adType The target ad type
     * @param adUnitId The target unit id
     */
    public void checkUpdate(AdType adType, String adUnitId) {
        // adType must be non-null here. Unlike getAdUnitSetting, there is no UNKNOWN fallback, so
        // a null type throws before anything is cached.
        String key = adType.name().toLowerCase() + "_" + adUnitId;
        if (!TextUtils.isEmpty(key)) {
            if (!settingMap.containsKey(key)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("    >> [AdUnitSetting] no AdUnitSetting in map, will check sp, ", key));
                settingMap.put(key, new AdUnitSetting(adType.code));
            }
        }

        AppSettingManager appSettingManager = SettingsHolder.appSettingManager;
        // Devices flagged as blacklisted never fetch. They keep whatever entry is already cached.
        if (appSettingManager.isBlackDevice()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, key + " AdUnitSetting checkUpdateImpl , is black device, return");
            return;
        }
        AdUnitSetting adUnitSetting = settingMap.get(key);
        // The expiry time is lastUpdateTime plus the ad type's expire seconds converted to
        // milliseconds. For example, lastUpdateTime 10,000 with 60 seconds gives 70,000. At time
        // 75,000 leftTime is -5,000, so a fetch starts. A missing entry gives expired 0, so the
        // setting always counts as stale.
        long expired = adUnitSetting != null ?
                (adUnitSetting.lastUpdateTime + (1000L * AdSettingManager.instance.getAdSetting(adType).getExpireSeconds(adType))) : 0;
        long leftTime = expired - System.currentTimeMillis();
        if (leftTime <= 0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, key + " AdUnitSetting checkUpdateImpl , and AdUnitSetting is expired, leftTime = " + leftTime);
            Boolean isFetching = fetchingMap.get(key);
            // Skips the request if one is already running for this key. This avoids duplicate
            // requests while the setting is stale.
            if (isFetching != null && isFetching) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, key + " AdUnitSetting checkUpdateImpl , but is fetching, return");
                return;
            }
            fetchingMap.put(key, true);
            Context context = AppContextHolder.getInstance().getContext();
            int adTypeCode = adType.code;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, key + " AdUnitSetting checkUpdateImpl, start fetching");
            // Consent decides the route in fetchAdUnitSetting. With consent on, the request goes
            // directly through OkHttp; otherwise it uses the Volley queue.
            boolean adServerDomainEnable = appSettingManager.isConsentOn();
            TimeoutConfig networkConfig = TimeoutConfig.fromSettings(
                    appSettingManager.response.getGlobalConfig().getTimeouts().otherApi);
            try {
                AdUnitSettingHostCallback mainCallback = new AdUnitSettingHostCallback(
                        this, context, adUnitId, adTypeCode, adServerDomainEnable, networkConfig);
                // The per-host callback is bound to this manager and the composite key, so results
                // are stored under the same key checked above.
                AdUnitSettingCallback perHostCallback = new AdUnitSettingCallback(this, key);
                // With domain switching off, one request goes to the fixed setting URL. Otherwise
                // HostFailoverExecutor tries hosts for the "/unitSetting" path using mainCallback.
                if (!appSettingManager.isDomainSwitchOpen()) {
                    fetchAdUnitSetting(
                            context,
                            CommonConstants.getAdUnitSetting(),
                            adUnitId,
                            adTypeCode,
                            adServerDomainEnable,
                            networkConfig,
                            new AdUnitSettingCallbackAdapter(perHostCallback));
                    return;
                }
                HostFailoverExecutor.executeWithFailover(
                        "/unitSetting", mainCallback, perHostCallback);
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdUnitSetting checkUpdateImpl MainHost failed", e);
                // Clearing the flag after a synchronous failure lets the next checkUpdate try
                // again. Without it, the key would stay marked as fetching.
                fetchingMap.put(key, false);
            }
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, key + " AdUnitSetting checkUpdateImpl , but not expired, return");
    }

    /**
     * A null response re-stamps the cached entry, if one exists, so a failed fetch still pushes
     * back the next refresh by a full expiry period. The flag is cleared first, so even an early
     * return leaves the key fetchable.
     */
    public void onFetchFinished(String key, AdUnitSetting response) {
        try {
            fetchingMap.put(key, false);
            if (response == null) {
                response = settingMap.get(key);
            }
            if (response == null) {
                return;
            }
            response.lastUpdateTime = System.currentTimeMillis();
            settingMap.put(key, response);
            // The composite key, such as "unknown_42", is passed as the unit id. The preference
            // name therefore carries the type prefix as well.
            saveSettingToSp(key, response);
            updateUnitIds(key);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdUnitSetting] onFetchFinished Failed: ", e));
        }
    }

    /**
     * Adding a key that is already in the set changes nothing, but the JSON list is still
     * rewritten. The method returns without recording anything if the list property is null.
     */
    private void updateUnitIds(String key) {
        try {
            PrefProperty<String> prefProperty = PrefKeys.adUnitKeyList;
            if (prefProperty == null) {
                return;
            }
            unitIds.add(key);
            PrefStore.setValue(prefProperty, new JSONArray(unitIds).toString());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdUnitSetting] updateUnitIds Failed: ", e));
        }
    }

    // the same lookup under the names other callers use
    public AdUnitSetting getSetting(AdType adType, String unitId) {
        return getAdUnitSetting(adType, unitId);
    }

    public AdUnitSetting getSettings(AdType adType, String unitId) {
        return getAdUnitSetting(adType, unitId);
    }

    public AdUnitSetting getUnitSetting(AdType adType, String unitId) {
        return getAdUnitSetting(adType, unitId);
    }

    public AdUnitSetting getUnitSettings(AdType adType, String unitId) {
        return getAdUnitSetting(adType, unitId);
    }

    public AdUnitSetting getAdUnitSettings(AdType adType, String unitId) {
        return getAdUnitSetting(adType, unitId);
    }

    public AdUnitSetting getPlacementSetting(AdType adType, String unitId) {
        return getAdUnitSetting(adType, unitId);
    }

    public AdUnitSetting getPlacementSettings(AdType adType, String unitId) {
        return getAdUnitSetting(adType, unitId);
    }

    public AdUnitSetting getAdSetting(AdType adType, String unitId) {
        return getAdUnitSetting(adType, unitId);
    }
}
