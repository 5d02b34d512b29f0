/*
 * Holds the SDK-wide AdConfig and the persisted flags, counters and timestamps that gate ad
 * traffic. init() loads the cached config JSON from preferences, applies browser, flow, display
 * and tracking choices from it, then queues a background update task. checkUpdate() fetches fresh
 * config over the network after passing, in order, the initialized, black-device, interval and
 * fetching guards. isBlackDevice() and isAdBlocked() read their preferences and clear them once
 * the configured freeze window has passed, while setBlackDevice() and increaseRequestFailTimes()
 * write them. The settings field is read by every method here and replaced wholesale by init().
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.CommonParameter;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceStore;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.metadata.MetadataProvider;
import com.vallania.sdk.base.common.DisplayModeController;
import com.vallania.sdk.base.network.AdConfig;
import com.vallania.sdk.base.network.ConfigRequest;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.flow.config.FlowConfigManager;
import com.vallania.sdk.track.TrackManager;

/**
 * 全局配置管理器
 */
public final class AppSettingManager {

    /**
     * Starts as a default AdConfig so callers that read it before init() get defaults rather than
     * null; init() replaces the whole object.
     */
    public AdConfig settings;

    /**
     * Volatile because init() sets it and checkUpdate(), which may run on an executor thread,
     * reads it.
     */
    public volatile boolean initialized;

    /**
     * Set by checkUpdate() just before a request is queued; nothing in this class resets it, and
     * AppSettingResponseListener is handed this manager.
     */
    public volatile boolean fetching;

    public AppSettingManager() {
        settings = new AdConfig();
        initialized = false;
    }

    public void init() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AppSetting init");
            // Set before parsing or queuing the update task, so the task's checkUpdate() passes
            // its first guard; it stays true even if the parsing below throws.
            initialized = true;
            // The cast expects the stored preference to be a String; a ClassCastException or parse
            // error lands in the catch and is only logged.
            settings = AdConfig.fromJson((String) PreferenceKeys.appSettings.getValue());
            // 根据配置决策广告展示方式
            VallaNiaAds.BrowserAgent agent = settings.getFlowConfig().browserConfig.inAppBrowser ? VallaNiaAds.BrowserAgent.IN_APP : VallaNiaAds.BrowserAgent.NATIVE;
            VallaNiaAds.setBrowserAgentFromAdFlow(agent);
            // Runs asynchronously on the light executor, so init() returns before any network
            // fetch starts.
            ExecutorManager.executeLight(new AppSettingInitTask(this, true, "init")
                    , "AppSetting_checkUpdate");

            if (settings != null) {
                FlowConfigManager.instance.update(settings.flowVersion, settings.adFlow);
                // Only a displayMode of exactly 1 calls DisplayModeController; any other value
                // leaves it untouched.
                if (settings.displayMode == 1) {
                    DisplayModeController.instance.apply();
                }
                final TrackManager trackManager = TrackManager.getInstance();
                //随机数 <= 采样率 时才发送
                double sampleRate = settings.trackSampleRate;
                sampleRate = Math.min(1, Math.max(0, sampleRate));
                if (Math.random() > sampleRate) {
                    trackManager.shouldSendEvent = false;
                } else {
                    trackManager.shouldSendEvent = true;
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder()
                        .append(" Metrics track should send event=").append(trackManager.shouldSendEvent).toString());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AppSetting init failed, e" + e);
        }
    }

    /**
     * Returns the stored flag, clearing it once blackDeviceFreezeDuration hours have passed since
     * blackDeviceTime; any exception, such as a missing or wrongly typed preference, yields false.
     */
    public boolean isBlackDevice() {
        try {
            boolean isBlackDevice = (boolean) PreferenceKeys.blackDevice.getValue();
            if (isBlackDevice) {
                Long blackDeviceTime = (Long) PreferenceKeys.blackDeviceTime.getValue();
                // Expiry below compares the absolute gap with hours × 3600 × 1000, so 24 hours is
                // 86,400,000 ms; because of Math.abs, a stored time that far in the future also
                // counts as expired.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder()
                        .append(" checkBlackDevice, blackDeviceTime =").append(blackDeviceTime)
                        .append(" blackDeviceFreezeDurationConfig=").append(settings.blackDeviceFreezeDuration).toString());
                //黑名单过期时间
                if (Math.abs(System.currentTimeMillis() - blackDeviceTime) >= settings.blackDeviceFreezeDuration
                        * 3600 * 1000L) {
                    //黑名单时间已过，将该缓存去除
                    setBlackDevice(false);
                    // setBlackDevice(false) has already cleared the stored flag and time, so the
                    // local result is kept in step with it.
                    isBlackDevice = false;
                }
            }
            return isBlackDevice;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns true while the no-fill limit is reached and blockFreezeHours have not passed since
     * the last counted failure. Example: maxNoFillCount 3, counter 3 and blockFreezeHours 2 block
     * for 7,200,000 ms after lastNoAdFailRequestTime, after which counter and time reset to zero
     * and false is returned. A limit of 0 or less disables the check; any exception returns false.
     */
    public boolean isAdBlocked() {
        try {
            int noFillMaxCount = settings.maxNoFillCount;
            if (noFillMaxCount <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkRequestFailTimes, ad blocking not enabled");
                return false;
            }
            int currentRequestAdFailTimes = (int) PreferenceKeys.noAdFailRequestTimes.getValue();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder()
                    .append(" checkRequestFailTimes, noFillMaxCount=").append(noFillMaxCount)
                    .append(" currentRequestAdFailTimes=").append(currentRequestAdFailTimes).toString());
            if (currentRequestAdFailTimes >= noFillMaxCount) {
                long failTime = (long) PreferenceKeys.lastNoAdFailRequestTime.getValue();
                if (Math.abs(System.currentTimeMillis() - failTime) >= settings.blockFreezeHours * 3600 * 1000L) {
                    //无填充拦截过期，重置静默参数和失败次数
                    PreferenceStore.setValue(PreferenceKeys.noAdFailRequestTimes, 0);
                    PreferenceStore.setValue(PreferenceKeys.lastNoAdFailRequestTime, 0L);
                    return false;
                } else {
                    return true;
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkRequestFailTimes, not reached");
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 无填充次数增加
     * <li>noFillMaxCount &lt;= 0 表示不启用该逻辑</li>
     * <li>noFillMaxCount &gt; 0 表示启用该逻辑，则当请求无填充次数达到配置值时，拦截时间为 freezeHours</li>
     */
    public void increaseRequestFailTimes() {
        try {
            int noFillMaxCount = settings.maxNoFillCount;
            if (noFillMaxCount <= 0) {
                return;
            }
            int currentRequestAdFailTimes = (int) PreferenceKeys.noAdFailRequestTimes.getValue();
            int newRequestAdFailTimes = currentRequestAdFailTimes + 1;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkRequestFailTimes, increase newRequestAdFailTimes = " +
                    newRequestAdFailTimes);
            PreferenceStore.setValue(PreferenceKeys.noAdFailRequestTimes, newRequestAdFailTimes);
            // Once the counter reaches the limit, every further failure rewrites the timestamp, so
            // the freeze window in isAdBlocked() restarts from the latest failure.
            if (newRequestAdFailTimes >= settings.maxNoFillCount) {
                PreferenceStore.setValue(PreferenceKeys.lastNoAdFailRequestTime, System.currentTimeMillis());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, " checkRequestFailTimes failed", e);
        }
    }

    /**
     * Queues an AppSettingInitTask and returns the current dbSelectNum at once, without waiting
     * for anything that task fetches.
     */
    public int getDbSelectNum() {
        ExecutorManager.executeLight(new AppSettingInitTask(this, false, "dbSelectNum")
                , "AppSetting_checkUpdate");
        return settings.dbSelectNum;
    }

    /**
     * Static so it works without a manager instance; true stamps the current time as the start of
     * the freeze, false resets the time to 0L.
     */
    public static void setBlackDevice(boolean blackDevice) {
        if (blackDevice) {
            PreferenceStore.setValue(PreferenceKeys.blackDevice, blackDevice);
            PreferenceStore.setValue(PreferenceKeys.blackDeviceTime, System.currentTimeMillis());
        } else {
            PreferenceStore.setValue(PreferenceKeys.blackDevice, blackDevice);
            PreferenceStore.setValue(PreferenceKeys.blackDeviceTime, 0L);
        }

    }


    /**
     * Returns early when not initialized, when the device is flagged, when not forced and still
     * inside the interval, or when a fetch is running. Example: settingIntervalHours 6 with a last
     * update at T skips every non-forced call until T + 21,600,000 ms.
     */
    public void checkUpdate(String method, boolean force) {

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, method + " check update settings");

        if (!initialized) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, method + " check update settings, but AppSettings not inited, return");
            return;
        }
        if (isBlackDevice()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, method + " check update settings, is black device, return");
            return;
        }
        if (!force) {
            long lastUpdate = (long) PreferenceKeys.appSettingsLastUpdateTime.getValue();
            long closest = settings.settingIntervalHours * 3600 * 1000L + lastUpdate;
            long currentTime = System.currentTimeMillis();
            if (currentTime < closest) {
                return;
            }
        }
        if (fetching) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, method + " check update settings, is fetching, return");
            return;
        }
        // Set before the request is built and queued, so a later caller sees it and returns at the
        // guard above.
        fetching = true;
        final Context appContext = AppContextHolder.getInstance().getContext();
        final String url = CommonConstants.getAppSetting();
        final CommonParameter parameter = new CommonParameter(url);
        parameter.addQuery("k", MetadataProvider.instance.appMetadata.appKey);
        // The app key and current flowVersion are the only parameters added here; the request goes
        // on the settings queue with a listener bound to this manager and the calling method name.
        parameter.addBody("ad_flow_version", settings.flowVersion);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, method + " check update settings, start fetching");
        ConfigRequest request = new ConfigRequest(appContext, parameter,
                new AppSettingResponseListener(this, method));

        Networking.getSettingRequestQueue().add(request);

    }

}
