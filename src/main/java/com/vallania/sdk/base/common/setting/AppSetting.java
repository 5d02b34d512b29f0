/*
 * Holds the SDK's cached remote application settings and the local gates derived from them. init
 * loads the last saved settings JSON from preferences, applies the browser mode, ad-flow config
 * and event sampling, and sets initialized, which checkUpdate requires before it does anything.
 * checkUpdate decides whether the cached settings have expired and hands off to a background task,
 * while updateSettings sends the network request and skips it while fetching is set. Device
 * blocking and no-fill request blocking keep counters and timestamps in preferences and expire
 * them after durations the settings give in hours.
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.SdkInitializer;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataManager;
import com.vallania.sdk.base.common.paramter.RequestParams;
import com.vallania.sdk.base.common.prefs.PrefEditor;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.network.AppSettingResponse;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.SettingRequest;
import com.vallania.sdk.flow.config.FlowConfig;
import com.vallania.sdk.track.TrackManager;

public final class AppSetting {
    /**
     * Starts as a default-constructed response until init replaces it with the one parsed from the
     * cached JSON.
     */
    public AppSettingResponse settingResponse = new AppSettingResponse();

    /**
     * 配置是否初始化标志位
     */
    public volatile boolean initialized = false;

    /**
     * Is it in the process of fetching?
     */
    public volatile boolean fetching;

    /**
     * Last time the fetch operation was triggered
     */
    public volatile long lastUpdateTime = 0;

    /**
     * Initializes application-level configuration
     */
    public void init() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AppSetting init");
            // Set before parsing, so checkUpdate can proceed even if the parsing or applying steps
            // below throw.
            initialized = true;
            settingResponse = AppSettingResponse.fromJson((String) PrefKeys.appSettingJson.get());

            // The global config's browser.inApp flag picks the IN_APP agent, otherwise NATIVE.
            VallaNiaAds.setBrowserAgentFromAdFlow(
                    settingResponse.getGlobalConfig().browser.inApp ? VallaNiaAds.BrowserAgent.IN_APP : VallaNiaAds.BrowserAgent.NATIVE);

            AppSettingResponse response = settingResponse;
            if (response != null) {
                FlowConfig.INSTANCE.update(response.adFlowVersion, response.adFlowJson);

                // Only an exceptionEvent of exactly 1 starts SdkInitializer.
                if (settingResponse.exceptionEvent == 1) {
                    SdkInitializer.INSTANCE.init();
                }

                TrackManager trackManager = TrackManager.getInstance();
                // Sampling is decided once per init: with eventRatio 0.3, Math.random() exceeds
                // 0.3 about 70% of the time and reporting is turned off; a ratio of 1.5 clamps to
                // 1.0, so reporting is always on.
                double ratio = settingResponse.eventRatio;

                // Check if the track should be sent, with the ratio kept between 0 and 1.0
                if (Math.random() > Math.min(1.0, Math.max(0.0, ratio))) {
                    trackManager.reportEnabled = false;
                } else {
                    trackManager.reportEnabled = true;
                }

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " Metrics track should send event=" + trackManager.reportEnabled + " ration=" + ratio);
            }

            // Restoring the persisted time lets checkUpdate measure expiry from the last fetch
            // attempt across restarts.
            lastUpdateTime = (Long) PrefKeys.lastUpdateTime.get();
        } catch (Exception e) {
            // A failure part way leaves the earlier steps applied and initialized still true.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, LogFormatter.format("AppSetting init failed, e", e));
        }
    }

    /**
     * Clears the persisted mark once blackDeviceDuration hours have passed since it was set, e.g.
     * 24 hours is 86,400,000 ms; Math.abs also counts a clock moved backwards as elapsed time. Any
     * read or cast failure returns false.
     */
    public boolean isBlackDevice() {
        try {
            boolean isBlackDevice = (Boolean) PrefKeys.blackDevice.get();
            if (isBlackDevice) {
                Long blackDeviceTime = (Long) PrefKeys.blackDeviceTime.get();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkBlackDevice, blackDeviceTime =" + blackDeviceTime
                        + " blackDeviceFreezeDurationConfig=" + settingResponse.blackDeviceDuration);

                if (Math.abs(System.currentTimeMillis() - blackDeviceTime) >= settingResponse.blackDeviceDuration * 3600 * 1000L) {
                    setBlackDevice(false);
                    isBlackDevice = false;
                }
            }
            return isBlackDevice;
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Stores the mark time with the flag so isBlackDevice can expire it; clearing resets the time
     * to 0.
     */
    public static void setBlackDevice(boolean isBlack) {
        if(isBlack) {
            PrefEditor.put(PrefKeys.blackDevice, Boolean.TRUE);
            PrefEditor.put(PrefKeys.blackDeviceTime, System.currentTimeMillis());
        }else {
            PrefEditor.put(PrefKeys.blackDevice, Boolean.FALSE);
            PrefEditor.put(PrefKeys.blackDeviceTime, 0L);
        }
    }

    /**
     * Blocks once requestFailTimes reaches noFillCount, for noFillCountDuration hours after
     * requestFailTime. Example: noFillCount 3, three failures, duration 2 gives a 7,200,000 ms
     * block, after which both values are reset to zero. A noFillCount of 0 or less disables
     * blocking, and errors return false.
     */
    public boolean isRequestBlocked() {
        try {
            int noFillMaxCount = settingResponse.noFillCount;
            if (noFillMaxCount <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkRequestFailTimes, ad blocking not enabled");
                return false;
            }

            int currentRequestAdFailTimes = (Integer) PrefKeys.requestFailTimes.get();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkRequestFailTimes, noFillMaxCount=" + noFillMaxCount + " currentRequestAdFailTimes=" + currentRequestAdFailTimes);
            if (currentRequestAdFailTimes < noFillMaxCount) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkRequestFailTimes, not reached");
                return false;
            }

            // If the threshold is reached, check if the block duration is reached.
            long currentRequestAdFailTime = (Long) PrefKeys.requestFailTime.get();
            if (Math.abs(System.currentTimeMillis() - currentRequestAdFailTime) < settingResponse.noFillCountDuration * 3600 * 1000L) {
                return true;
            } else {
                // The blocking time has been exceeded and needs to be cleared
                PrefEditor.put(PrefKeys.requestFailTimes, 0);
                PrefEditor.put(PrefKeys.requestFailTime, 0L);
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * When a request fails, the number of failures is increased, and the time of failure is set
     */
    public void increaseRequestFailTimes() {
        try {
            int noFillMaxCount = settingResponse.noFillCount;
            if (noFillMaxCount <= 0) {
                return;
            }

            int currentRequestAdFailTimes = (Integer) PrefKeys.requestFailTimes.get();
            int newRequestAdFailTimes = currentRequestAdFailTimes + 1;

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " checkRequestFailTimes, increase newRequestAdFailTimes = " + newRequestAdFailTimes);
            PrefEditor.put(PrefKeys.requestFailTimes, newRequestAdFailTimes);

            // The threshold for blocking requests has been reached, and the current time is recorded
            if (newRequestAdFailTimes >= settingResponse.noFillCount) {
                // Each failure at or past the threshold rewrites the time, so the block window
                // restarts from the latest failure.
                PrefEditor.put(PrefKeys.requestFailTime, System.currentTimeMillis());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, " checkRequestFailTimes failed", e);
        }
    }


    /**
     * Tries to update the remote configuration
     *
     * @param scene Calling scene
     */
    public void updateSettings(String scene) {
        // Order matters: blocked devices and in-flight fetches return early, and scene must be
        // non-null because it is concatenated.
        if (isBlackDevice()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, scene.concat(" check update settings, is black device, return"));
            return;
        }

        if (fetching) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, scene.concat(" check update settings, is fetching, return"));
            return;
        }

        // Set before the request is queued; SettingFetchCallback receives this instance and the
        // scene.
        fetching = true;

        // Call remote interface configuration
        Context context = AppContextHolder.getInstance().getAppContext();

        // Update lastUpdateTime locally
        lastUpdateTime = System.currentTimeMillis();
        // The attempt time is saved before sending, so a failed request still delays the next
        // expiry-based update.
        PrefEditor.put(PrefKeys.lastUpdateTime, lastUpdateTime);

        RequestParams params = new RequestParams(CommonConstants.getAppSetting());
        params.addQuery("k", MetadataManager.metadata.appInfo.appKey);
        // The cached adFlowVersion goes in the body alongside the app key query parameter.
        params.addBody("ad_flow_version", settingResponse.adFlowVersion);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, scene.concat(" check update settings, start fetching"));
        SettingRequest requestTask = new SettingRequest(context, params, new SettingFetchCallback(this, scene));
        Networking.getSettingRequestQueue().add(requestTask);
    }


    /**
     * Schedules a settings update when forced or when the cached settings have expired
     *
     * @param scene Calling scene
     * @param force Whether to skip the expiry check
     */
    public void checkUpdate(String scene, boolean force) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, scene.concat(" check update settings"));

        // Before init, no update is attempted even when forced.
        if (!initialized) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, scene.concat(" check update settings, but AppSettings not inited, return"));
            return;
        }

        if (!force) {
            // The field defaults to 0, so preferences are reread only if it became negative.
            if (lastUpdateTime < 0) {
                lastUpdateTime = (Long) PrefKeys.lastUpdateTime.get();
            }
            long lastUpdate = lastUpdateTime;
            // With lastCloseDelay 12 the settings stay valid 43,200,000 ms after the last update;
            // a lastUpdateTime of 0 makes them expired at once.
            long endTime = settingResponse.lastCloseDelay * 3600 * 1000L + lastUpdate;

            if (System.currentTimeMillis() < endTime) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, scene.concat(" check update settings, current time less than validTime, not expired"));
                return;
            }
        }

        // The actual update runs on TaskExecutor, so this method returns without waiting for it.
        TaskExecutor.execute(new SettingUpdateTask(this, force, scene), "AppSetting_checkUpdate");
    }
}
