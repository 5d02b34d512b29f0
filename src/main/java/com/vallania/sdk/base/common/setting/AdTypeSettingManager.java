/*
 * Keeps one AdSettingModel per AdType in memory, saves each one to preferences as JSON, and
 * refreshes it from the network once its interval has passed. checkUpdate judges expiry from a
 * per-format lastUpdateTime plus an interval in seconds. It then sets a per-type fetching flag and
 * sends the request either to one fixed URL or through HostFailoverExecutor. Replies return
 * through AdTypeSettingCallback into onFetchFinished, which clears the flag, stamps the model and
 * saves it. The format getters fall back to each setting class's DEFAULT when the model lacks that
 * section.
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefProperty;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.base.common.setting.model.AdSettingModel;
import com.vallania.sdk.base.common.setting.model.AdStyleSetting;
import com.vallania.sdk.base.common.setting.model.BannerSetting;
import com.vallania.sdk.base.common.setting.model.InterstitialSetting;
import com.vallania.sdk.base.common.setting.model.NativeSetting;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.OkHttpDirectRequester;
import com.vallania.sdk.base.network.SettingsRequest;
import com.vallania.sdk.base.network.TimeoutConfig;
import com.vallania.sdk.base.network.host.BidResultCallback;
import com.vallania.sdk.base.network.host.HostFailoverExecutor;
import com.vallania.sdk.base.network.host.AdUrlHandler;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public final class AdTypeSettingManager {
    /**
     * ConcurrentHashMap rejects null values, which is why onFetchFinished stores a model only
     * after checking it is non-null.
     */
    public final ConcurrentHashMap<AdType, AdSettingModel> adTypeSettings = new ConcurrentHashMap();
    /**
     * True while a request for that type is in flight. checkUpdate sets it; onFetchFinished or the
     * callback's catch clears it. A missing entry counts as not fetching.
     */
    public final ConcurrentHashMap<AdType, Boolean> fetchingFlags = new ConcurrentHashMap();
    /** the same map as adTypeSettings, under the name InitAdTypeSettingTask uses */
    public final ConcurrentHashMap<AdType, AdSettingModel> settings = adTypeSettings;

    public AdTypeSettingManager() {
    }

    /**
     * Sends one request to baseUrl with ad_type in the body. With encryption on, it goes through
     * OkHttpDirectRequester with the given timeouts and AdTypeSettingParser. Otherwise a
     * SettingsRequest is queued on the shared settings queue and answered through
     * AdTypeSettingVolleyListener. An empty URL, or anything thrown while building or sending, is
     * reported to callback.onError rather than thrown.
     */
    public static void requestAdTypeSetting(Context context, String baseUrl, int adType, boolean encrypted, TimeoutConfig requestConfig, BidResultCallback callback) {
        try {
            if (!TextUtils.isEmpty(baseUrl)) {
                BaseAdParameter parameter = new BaseAdParameter(baseUrl);
                parameter.addBody("ad_type", adType);
                String url = parameter.getFullUrl();
                String requestBody = parameter.getStringBody();
                if (encrypted) {
                    OkHttpDirectRequester.sendRequestWithTimeouts(url, requestBody, requestConfig, 1, new AdTypeSettingParser(), new AdTypeSettingResultAdapter(callback));
                } else {
                    SettingsRequest request = new SettingsRequest(context, parameter, new AdTypeSettingVolleyListener(callback));
                    Networking.getSettingRequestQueue().add(request);
                }
            } else {
                callback.onError(new IOException("invalid adtypeSetting url"));
            }
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdTypeSetting request once failed", throwable);
            callback.onError(throwable);
        }

    }

    /**
     * The key is adTypeSettingPrefix plus the lower-case enum name, so BANNER reads prefix +
     * "banner". The result is never null: a missing property, a parse exception or a null parse
     * result all give a fresh AdSettingModel.
     */
    public static AdSettingModel loadFromPrefs(AdType adType) {
        AdSettingModel settingResponse = null;

        try {
            PrefProperty prefProperty = PrefKeys.getProperty(PrefKeys.adTypeSettingPrefix + adType.name().toLowerCase());
            if (null != prefProperty) {
                settingResponse = AdSettingModel.fromJson((String)prefProperty.getValue());
            }
        } catch (Exception exception) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdTypeSetting] getAdTypeSettingFromSp Failed: ", exception));
        }

        if (null == settingResponse) {
            settingResponse = new AdSettingModel();
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " getAdTypeSettingFromSp, settingResponse = " + settingResponse);
        return settingResponse;
    }

    /**
     * Writes under the same key that loadFromPrefs reads. If no property is registered, it builds
     * one with an empty default. Exceptions are logged and swallowed, so a failed save never
     * reaches callers.
     */
    public static void saveToPrefs(AdType adType, AdSettingModel adSettingResponse) {
        try {
            String spKey = PrefKeys.adTypeSettingPrefix + adType.name().toLowerCase();
            PrefProperty property = PrefKeys.getProperty(spKey);
            if (null == property) {
                property = new PrefProperty(spKey, "");
            }

            PrefStore.setValue(property, AdSettingModel.toJson(adSettingResponse));
        } catch (Exception exception) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdTypeSetting] updateAdTypeSettingToSp Failed: ", exception));
        }

    }

    /**
     * Lazily inserts an empty AdSettingModel, so the result is never null and checkUpdate has a
     * model to test even before any fetch.
     */
    public AdSettingModel getSetting(AdType adType) {
        if (!this.adTypeSettings.containsKey(adType)) {
            this.adTypeSettings.put(adType, new AdSettingModel());
        }

        return this.adTypeSettings.get(adType);
    }

    public InterstitialSetting getInterstitialSetting() {
        // Interstitial settings are read from the REWARDED_VIDEO model's rewardSetting, not from
        // the INTERSTITIAL entry.
        AdSettingModel adSettingResponse = this.getSetting(AdType.REWARDED_VIDEO);
        InterstitialSetting setting = null != adSettingResponse ? adSettingResponse.rewardSetting : null;
        if (null == setting) {
            setting = InterstitialSetting.DEFAULT;
        }

        return setting;
    }

    public BannerSetting getBannerSetting() {
        AdSettingModel adSettingResponse = this.getSetting(AdType.BANNER);
        BannerSetting setting = null != adSettingResponse ? adSettingResponse.bannerSetting : null;
        if (null == setting) {
            setting = BannerSetting.DEFAULT;
        }

        return setting;
    }

    public NativeSetting getNativeSetting() {
        AdSettingModel adSettingResponse = this.getSetting(AdType.NATIVE);
        NativeSetting setting = null != adSettingResponse ? adSettingResponse.nativeSetting : null;
        if (null == setting) {
            setting = NativeSetting.DEFAULT;
        }

        return setting;
    }

    /**
     * Starts a fetch for adType unless the device is flagged by isBlackDevice, the cached section
     * is still within its interval, or a fetch for that type is already running.
     */
    public void checkUpdate(AdType adType) {
        if(SettingsHolder.INSTANCE.isBlackDevice()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, is black device, return");
            return;
        }

        // true while the cached setting is still within its update interval
        boolean needCheckUpdate = false;
        Object adSettingResponse = this.getSetting(adType);
        if (null != adSettingResponse) {
            if (adType == AdType.REWARDED_VIDEO) {
                InterstitialSetting setting = ((AdSettingModel) adSettingResponse).rewardSetting;
                // The interval is in seconds, and 1000L turns it into milliseconds in long
                // arithmetic. Example: lastUpdateTime 1,000,000 and rewardSetTime 60 give
                // 1,060,000, so at now = 1,050,000 no fetch starts. A missing section counts as
                // expired.
                if (null != setting && setting.lastUpdateTime + setting.rewardSetTime * 1000L >= System.currentTimeMillis()) {
                    needCheckUpdate = true;
                }
            } else if (adType == AdType.INTERSTITIAL) {
                AdStyleSetting setting = ((AdSettingModel) adSettingResponse).interstitialSetting;
                if (null != setting && setting.lastUpdateTime + setting.interstitialSetTime * 1000L >= System.currentTimeMillis()) {
                    needCheckUpdate = true;
                }
            } else if (adType == AdType.BANNER) {
                BannerSetting setting = ((AdSettingModel) adSettingResponse).bannerSetting;
                if (null != setting && setting.lastUpdateTime + setting.bannerSetTime * 1000L >= System.currentTimeMillis()) {
                    needCheckUpdate = true;
                }
            } else if (adType == AdType.NATIVE) {
                NativeSetting setting = ((AdSettingModel) adSettingResponse).nativeSetting;
                if (null != setting && setting.lastUpdateTime + setting.nativeSetTime * 1000L >= System.currentTimeMillis()) {
                    needCheckUpdate = true;
                }
            } else {
                // Types other than these four are always treated as fresh, so checkUpdate never
                // fetches them.
                needCheckUpdate = true;
            }
        }

        if (needCheckUpdate) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, but not expired, return");
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, and adtypesettings is expired");
            Boolean fetching = this.fetchingFlags.get(adType);
            if (fetching != null && fetching) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, but is fetching, return");
            } else {
                // The flag is set before the request starts, so a repeat call for the same type
                // returns early until onFetchFinished clears it.
                this.fetchingFlags.put(adType, true);
                Context context = AppContextHolder.getInstance().getContext();
                int adTypeCode = adType.code;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, adType + " check update adtypesettings, start fetching");
                AppSettingManager appSettingManager = SettingsHolder.INSTANCE;
                boolean encrypted = appSettingManager.isEncryptEnabled();
                // Timeouts come from the otherApi value in the global config of the current app
                // setting response.
                TimeoutConfig requestConfig = TimeoutConfig.fromSettings(appSettingManager.response.getGlobalConfig().getTimeouts().otherApi);

                try {
                    AdUrlHandler hostCallback = new AdTypeSettingHostCallback(this, context, adTypeCode, encrypted, requestConfig);
                    AdTypeSettingCallback listener = new AdTypeSettingCallback(this, adType);
                    // Without multi-host, one request goes to the fixed URL from CommonConstants
                    // through the adapter. With it, HostFailoverExecutor receives the
                    // "/adtypeSetting" path, the host callback that builds each per-host request,
                    // and the listener.
                    if (!appSettingManager.isMultiHostEnabled()) {
                        String url = CommonConstants.getAdTypeSetting();
                        BidResultCallback resultCallback = new AdTypeSettingCallbackAdapter(listener);
                        requestAdTypeSetting(context, url, adTypeCode, encrypted, requestConfig, resultCallback);
                    } else {
                        HostFailoverExecutor.executeWithFailover("/adtypeSetting", hostCallback, listener);
                    }
                } catch (Throwable throwable) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdTypeSetting checkUpdateImpl MainHost failed", throwable);
                    // If starting the request throws, no callback will clear the flag, so it is
                    // cleared here to allow later retries.
                    this.fetchingFlags.put(adType, false);
                }
            }
        }
    }

    /**
     * Called by AdTypeSettingCallback for both outcomes. On failure, the response is null and the
     * cached model is used instead. Either way the model is passed through markUpdated, stored and
     * saved to preferences.
     */
    public void onFetchFinished(AdType adType, AdSettingModel adSettingResponse) {
        try {
            // The flag is cleared first, so a later exception in stamping or saving still leaves
            // the type free to be fetched again.
            this.fetchingFlags.put(adType, false);
            if (null == adSettingResponse) {
                adSettingResponse = this.adTypeSettings.get(adType);
            }

            if (null != adSettingResponse) {
                adSettingResponse.markUpdated();
                this.adTypeSettings.put(adType, adSettingResponse);
                saveToPrefs(adType, adSettingResponse);
            }
        } catch (Exception exception) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdTypeSetting] onFetchFinished Failed: ", exception));
        }

    }

    // the same calls under the names other callers use
    public static AdSettingModel loadCachedSetting(AdType adType) {
        return loadFromPrefs(adType);
    }

    public AdSettingModel getAdSetting(AdType adType) {
        return getSetting(adType);
    }

    public AdSettingModel getSettingModel(AdType adType) {
        return getSetting(adType);
    }

    public void checkAdTypeSettingUpdate(AdType adType) {
        checkUpdate(adType);
    }

    /**
     * Same as getInterstitialSetting, so it also reads the REWARDED_VIDEO model.
     */
    public InterstitialSetting getRewardSetting() {
        return getInterstitialSetting();
    }

    public AdSettingModel getSettings(AdType adType) {
        return getSetting(adType);
    }

    /** the banner view's settings (close button delay, visibility) */
    public BannerSetting getViewSettings() {
        return getBannerSetting();
    }

    public InterstitialSetting getRewardConfig() {
        return getInterstitialSetting();
    }
}
