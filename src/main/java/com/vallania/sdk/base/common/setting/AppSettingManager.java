/*
 * Holds the app-wide setting response and drives its refresh. init loads the cached response from
 * preferences and applies its flow config, exception reporting and metrics sampling.
 * checkAppSettingsUpdateForced then gates on inited and the configured interval before scheduling
 * a background task, while checkAppSettingsUpdateImpl gates on the black-device and fetching flags
 * and requests either one fixed URL or through host failover; on failure, handleAppSettingError
 * clears fetching. The remaining methods read fields of the current response with fallbacks for
 * null, and keep black-device and no-fill state in preferences with time windows set in hours.
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.ExceptionEventReporter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.base.manager.AdManagerHolder;
import com.vallania.sdk.base.manager.GdprConsentChecker;
import com.vallania.sdk.base.network.AppSettingResponse;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.OkHttpDirectRequester;
import com.vallania.sdk.base.network.ResponseParserRequest;
import com.vallania.sdk.base.network.RetryStrategy;
import com.vallania.sdk.base.network.TimeoutConfig;
import com.vallania.sdk.base.network.bean.RetryConfig;
import com.vallania.sdk.base.network.host.BidResultCallback;
import com.vallania.sdk.base.network.host.FailureUtils;
import com.vallania.sdk.base.network.host.HostFailoverExecutor;
import com.vallania.sdk.base.network.host.MainHostManager;
import com.vallania.sdk.flow.config.AdFlowConfigManager;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.IOException;

public final class AppSettingManager {
    /** the one instance; SettingsHolder and its aliases name it too */
    public static final AppSettingManager INSTANCE = new AppSettingManager();

    /**
     * Starts as an empty response, so the fields that methods here dereference without a null
     * check are readable before init; init replaces it with the parsed cache, which may be null.
     */
    public volatile AppSettingResponse response = new AppSettingResponse();
    /** the same response under the names other callers read; set together with response */
    public volatile AppSettingResponse settings = response, config = response, appSettingResponse = response;
    /**
     * Set at the start of init, before parsing, so a parse that throws still leaves this true and
     * lets checkAppSettingsUpdateForced go ahead.
     */
    public volatile boolean inited = false;
    /**
     * Guards against overlapping fetches: set in checkAppSettingsUpdateImpl before the request
     * starts and cleared by handleAppSettingError.
     */
    public volatile boolean fetching;
    /**
     * Milliseconds compared against System.currentTimeMillis; a negative value makes
     * checkAppSettingsUpdateForced reload it from preferences.
     */
    public volatile long lastUpdateTime = 0L;

    public final void init() {
        try {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, "AppSetting init");
            this.inited = true;
            this.response = AppSettingResponse.parse(PrefKeys.appSettings.getValue());
            // All aliases point at the same object again, so readers of any name see the freshly
            // parsed response.
            this.settings = this.config = this.appSettingResponse = this.response;
            // parse can yield null, so flow config, exception reporting and metrics are applied
            // only when a cached response exists.
            if (this.response != null) {
                AdFlowConfigManager.instance.update(this.response.adFlowVersion, this.response.adFlowJson);
                if (this.response.exceptionEvent == 1) {
                    ExceptionEventReporter.instance.enable();
                }
                TrackManager trackManager = TrackManager.getInstance();
                // Worked example: with a ratio of 0.3, Math.random() in [0,1) exceeds 0.3 about
                // 70% of the time, so metrics end up on in about 30% of inits; a ratio of 1.5 is
                // clamped to 1.0 and always enables them, and a negative ratio clamps to 0.0 and
                // enables them only when random returns exactly 0.
                double d = this.response.eventRatio;
                // sample whether metrics events are sent, by the configured ratio
                trackManager.metricsEnabled = !(Math.random() > Math.min(1.0d, Math.max(0.0d, d)));
                VallaniaLog.log(adLogEvent, " Metrics track should send event=" + trackManager.metricsEnabled + " ration=" + d);
            }
            this.lastUpdateTime = PrefKeys.appSettingsLastUpdateTime.getValue();
            MainHostManager.onSdkInit();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, VideoLogFormatter.format("AppSetting init failed, e", e));
        }
    }

    public final void checkAppSettingsUpdateImpl(String tag) {
        if (isBlackDevice()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, tag.concat(" check update settings, is black device, return"));
            return;
        }
        if (this.fetching) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, tag.concat(" check update settings, is fetching, return"));
            return;
        }
        this.fetching = true;
        Context context = AppContextHolder.getInstance().getContext();
        String appKey = MetadataHolder.instance.appMetadata.appKey;
        String adFlowVersion = this.response.adFlowVersion;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, tag.concat(" check update settings, start fetching"));
        // The value reflects useOkhttpDirect and chooses the OkHttp path over the request queue in
        // requestAppSetting.
        boolean isConsentOn = isConsentOn();
        RetryConfig retryConfig = this.response.requestRetryConfig;
        // A retry strategy is built only when retries are enabled and settingRetryMax is positive,
        // for example a max of 0 yields null and the host handler gets no retries.
        RetryStrategy retryStrategy = (retryConfig.enabled && retryConfig.settingRetryMax > 0) ? new RetryStrategy() : null;
        // Timeouts come from the otherApi entry of the global config in the current response.
        TimeoutConfig fromSettings = TimeoutConfig.fromSettings(this.response.getGlobalConfig().getTimeouts().otherApi);
        try {
            TrackManager trackManager = TrackManager.getInstance();
            TrackEventData eventData = new TrackEventData(null, "appsetting_start");
            GdprConsentChecker consentChecker = AdManagerHolder.instance;
            trackManager.track(eventData.putExtraData("consent", Integer.valueOf(GdprConsentChecker.getGdprConsentState())).putExtraData("tcf", Integer.valueOf(consentChecker.getConsentFromMetadata())));
            AppSettingHostHandler appSettingHostHandler = new AppSettingHostHandler(this, context, appKey, adFlowVersion, isConsentOn, fromSettings, retryStrategy);
            AppSettingCallback appSettingCallback = new AppSettingCallback(this, tag);
            // With the domain switch off, a single request goes to the fixed URL from
            // CommonConstants; with it on, the failover executor calls the host handler for each
            // host with the "/appsetting" path.
            if (!isDomainSwitchOpen()) {
                requestAppSetting(context, CommonConstants.getAppSetting(), appKey, adFlowVersion, isConsentOn, fromSettings, new AppSettingResponseCallback(appSettingCallback));
            } else {
                HostFailoverExecutor.executeWithFailover("/appsetting", appSettingHostHandler, appSettingCallback);
            }
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AppSetting checkAppSettingsUpdateImpl MainHost failed", throwable);
            handleAppSettingError(throwable);
        }
    }

    /**
     * Sends one request: the app key as query parameter k and the flow version as body field
     * ad_flow_version. An empty URL fails at once with an IOException and no network call. Any
     * exception thrown here is reported through onError.
     */
    public static void requestAppSetting(Context context, String url, String appKey, String adFlowVersion, boolean useOkHttp, TimeoutConfig timeoutConfig, BidResultCallback bidResultCallback) {
        try {
            if (TextUtils.isEmpty(url)) {
                bidResultCallback.onError(new IOException("invalid appsetting url"));
                return;
            }
            BaseAdParameter baseAdParameter = new BaseAdParameter(url);
            baseAdParameter.addQuery("k", appKey);
            baseAdParameter.addBody("ad_flow_version", adFlowVersion);
            String fullUrl = baseAdParameter.getFullUrl();
            String stringBody = baseAdParameter.getStringBody();
            // The OkHttp path is the only one that receives the timeout config.
            if (useOkHttp) {
                OkHttpDirectRequester.sendRequestWithTimeouts(fullUrl, stringBody, timeoutConfig, 1, new AppSettingParser(), new AppSettingDirectCallback(bidResultCallback));
            } else {
                Networking.getSettingRequestQueue().add(new ResponseParserRequest(context, baseAdParameter, new AppSettingResponseListener(bidResultCallback)));
            }
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AppSetting request once failed", throwable);
            bidResultCallback.onError(throwable);
        }
    }

    /**
     * Clears fetching first so that later refreshes can start even if the tracking below throws;
     * the catch clears it again for that case.
     */
    public final void handleAppSettingError(Throwable throwable) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, throwable);
            this.fetching = false;
            int extractHttpStatusCode = FailureUtils.extractHttpStatusCode(throwable);
            // A non-positive status, for example -1 when the throwable carries no HTTP code, is
            // reported as 0.
            if (extractHttpStatusCode <= 0) {
                extractHttpStatusCode = 0;
            }
            String message = throwable.getMessage();
            if (message == null) {
                message = "";
            }
            TrackManager trackManager = TrackManager.getInstance();
            TrackEventData eventData = new TrackEventData(null, "appsetting_failed");
            GdprConsentChecker consentChecker = AdManagerHolder.instance;
            trackManager.track(eventData.putExtraData("consent", Integer.valueOf(GdprConsentChecker.getGdprConsentState())).putExtraData("tcf", Integer.valueOf(consentChecker.getConsentFromMetadata())).putData("error_code", Integer.valueOf(extractHttpStatusCode)).putData("error_msg", message));
        } catch (Throwable th2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AppSetting] handleAppSettingError Failed: ", th2));
            this.fetching = false;
        }
    }

    /**
     * The flag expires after blackDeviceDuration hours: with 24 the window is 86,400,000 ms. Once
     * the absolute time since blackDeviceTime reaches it, which includes the clock moving
     * backwards by that much, the stored state is cleared and false is returned. Any exception
     * also yields false.
     */
    public final boolean isBlackDevice() {
        try {
            boolean booleanValue = PrefKeys.blackDevice.getValue();
            if (booleanValue) {
                Long blackDeviceTime = PrefKeys.blackDeviceTime.getValue();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkBlackDevice, blackDeviceTime =" + blackDeviceTime + " blackDeviceFreezeDurationConfig=" + this.response.blackDeviceDuration);
                long longValue = blackDeviceTime;
                if (Math.abs(System.currentTimeMillis() - longValue) >= this.response.blackDeviceDuration * 3600 * 1000L) {
                    saveBlackDeviceState(false);
                    return false;
                }
            }
            return booleanValue;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Returns true only when blocking is on (noFillCount above 0), the stored failure count has
     * reached the limit and the window since the last stamp is still open. Example: limit 5, count
     * 5, stamp 2 hours ago, noFillCountDuration 3 gives true; at 3 hours the count and stamp reset
     * to 0 and the result is false.
     */
    public final boolean checkRequestFailLimit() {
        try {
            if (this.response.noFillCount <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkRequestFailTimes, ad blocking not enabled");
                return false;
            }
            int maxCount = this.response.noFillCount;
            int intValue = PrefKeys.currentNoAdFailRequestAdTimes.getValue();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkRequestFailTimes, noFillMaxCount=" + maxCount + " currentRequestAdFailTimes=" + intValue);
            if (intValue < maxCount) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{" checkRequestFailTimes, not reached"});
                return false;
            }
            long longValue = PrefKeys.lastUpdateNoAdFailRequestAdTime.getValue();
            if (Math.abs(System.currentTimeMillis() - longValue) >= this.response.noFillCountDuration * 3600 * 1000L) {
                PrefStore.set(PrefKeys.currentNoAdFailRequestAdTimes, Integer.valueOf(0));
                PrefStore.set(PrefKeys.lastUpdateNoAdFailRequestAdTime, Long.valueOf(0L));
                return false;
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Does nothing while blocking is off. Once the count reaches the limit, each further failure
     * also restamps the time, so the block window checked by checkRequestFailLimit restarts from
     * the latest failure.
     */
    public final void increaseRequestFailTimes() {
        try {
            if (this.response.noFillCount <= 0) {
                return;
            }
            int intValue = PrefKeys.currentNoAdFailRequestAdTimes.getValue().intValue() + 1;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkRequestFailTimes, increase newRequestAdFailTimes = " + intValue);
            PrefStore.set(PrefKeys.currentNoAdFailRequestAdTimes, Integer.valueOf(intValue));
            if (intValue >= this.response.noFillCount) {
                PrefStore.set(PrefKeys.lastUpdateNoAdFailRequestAdTime, Long.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, " checkRequestFailTimes failed", e);
        }
    }

    /**
     * True only when a response exists and its useOkhttpDirect equals 1.
     */
    public final boolean isConsentOn() {
        AppSettingResponse appSettingResponse = this.response;
        return appSettingResponse != null && appSettingResponse.useOkhttpDirect == 1;
    }

    /**
     * Returns an empty string when there is no response or the lookup throws.
     */
    public final String getSdkServerHost() {
        try {
            if (this.response == null) {
                return "";
            }
            return this.response.getSdkServerHost();
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AppSetting] getSdkServerHost failed: ", throwable));
            return "";
        }
    }

    /**
     * A developer host lock always forces this off; with no response it defaults to on, and after
     * an exception it is on exactly when the lock is off.
     */
    public final boolean isDomainSwitchOpen() {
        try {
            if (CommonConstants.isDeveloperHostLocked()) {
                return false;
            }
            if (this.response == null) {
                return true;
            }
            return this.response.openDomainSwitch;
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AppSetting] isOpenDomainSwitch failed: ", throwable));
            return !CommonConstants.isDeveloperHostLocked();
        }
    }

    /**
     * Defaults to enabled when there is no response or reading it throws.
     */
    public final boolean isBackupHostEnabled() {
        try {
            if (this.response == null) {
                return true;
            }
            return this.response.enableBackupHost;
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AppSetting] isEnableBackupHost failed: ", throwable));
            return true;
        }
    }

    public final String getWebViewBaseUrl() {
        String str;
        try {
            if (this.response != null) {
                str = this.response.webviewBaseUrl;
            } else {
                str = null;
            }
            // A whitespace-only value is not empty to TextUtils, so "  " passes the check and is
            // returned trimmed as an empty string instead of the default.
            return TextUtils.isEmpty(str) ? CommonConstants.WEB_VIEW_BASEURL : str.trim();
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AppSetting] getWebViewBaseUrl failed: ", throwable));
            return CommonConstants.WEB_VIEW_BASEURL;
        }
    }

    /**
     * Marking a device stamps the current time, which starts the window checked in isBlackDevice;
     * clearing it also resets the time to 0.
     */
    public static void saveBlackDeviceState(boolean isBlack) {
        if (isBlack) {
            PrefStore.set(PrefKeys.blackDevice, Boolean.TRUE);
            PrefStore.set(PrefKeys.blackDeviceTime, Long.valueOf(System.currentTimeMillis()));
            return;
        }
        PrefStore.set(PrefKeys.blackDevice, Boolean.FALSE);
        PrefStore.set(PrefKeys.blackDeviceTime, Long.valueOf(0L));
    }

    /**
     * Does nothing until init has run. Unless forced, it also waits out confInterval hours: with
     * 12 and a last update at T, checks return early until T plus 43,200,000 ms. Passing the gates
     * schedules AppSettingInitTask on the light pool rather than fetching on the caller's thread.
     */
    public final void checkAppSettingsUpdateForced(String tag, boolean force) {
        VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
        VallaniaLog.log(adLogEvent, tag.concat(" check update settings"));
        if (!this.inited) {
            VallaniaLog.log(adLogEvent, new Object[]{tag.concat(" check update settings, but AppSettings not inited, return")});
            return;
        }
        if (!force) {
            if (this.lastUpdateTime < 0L) {
                this.lastUpdateTime = PrefKeys.appSettingsLastUpdateTime.getValue();
            }
            long lastUpdate = this.lastUpdateTime;
            long validTime = this.response.confInterval * 3600 * 1000L + lastUpdate;
            if (System.currentTimeMillis() < validTime) {
                VallaniaLog.log(adLogEvent, new Object[]{tag.concat(" check update settings, current time less than validTime, not expired")});
                return;
            }
        }
        ThreadPoolManager.executeLight(new AppSettingInitTask(this, force, tag), "AppSetting_checkUpdate");
    }

    // the same calls under the names other callers use
    public final void checkAppSettingsUpdate(String tag) {
        checkAppSettingsUpdateImpl(tag);
    }

    public final void checkAppSettingsUpdate(String tag, boolean force) {
        checkAppSettingsUpdateForced(tag, force);
    }

    public final void fetchSettingsSafely(String tag, boolean force) {
        checkAppSettingsUpdateForced(tag, force);
    }

    public final boolean isEncryptEnabled() {
        return isConsentOn();
    }

    public final boolean isMultiHostEnabled() {
        return isDomainSwitchOpen();
    }

    public final String[] getWebViewHosts() {
        return this.response == null ? new String[0] : this.response.webviewHosts;
    }

    public final String[] getTrackedHosts() {
        return getWebViewHosts();
    }

    /** a black device drops tracking events, as TrackManager checks */
    public final boolean isTrackingDisabled() {
        // Goes through isBlackDevice, so this check also clears an expired black-device flag in
        // preferences.
        return isBlackDevice();
    }

    /** the configured track batch size; 0 or less when there is no response, callers then use their default */
    public final int getEventBatchSize() {
        return this.response == null ? 0 : this.response.trackBatchSize;
    }
}
