/*
 * Runs the SDK startup sequence on whichever thread executes it. It registers flow components,
 * opens the tracking and campaign databases, and applies the log level, consent provider and app
 * key from the config. It then marks the SDK initialized, loads app settings, starts the settings
 * tasks, the file cache and the executor pools, and reports success to the callback on the main
 * thread. Any exception escaping these steps becomes an INIT_FAILED event and a failure callback.
 * The finally block clears the initializing flag and sends an m_init_sdk event on both paths.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.base.common.campaign.db.CampaignDao;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.executor.ThreadPoolConfig;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataProvider;
import com.vallania.sdk.base.common.metadata.TcfManager;
import com.vallania.sdk.base.common.setting.AdSettingsResolver;
import com.vallania.sdk.base.common.setting.AdTypeSettingInitTask;
import com.vallania.sdk.base.common.setting.AdTypeSettings;
import com.vallania.sdk.base.common.setting.AdUnitSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.base.manager.ConsentManager;
import com.vallania.sdk.flow.ComponentRegistry;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.registry.ComponentRegistrar;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.track.db.TrackDao;

public final class SdkInitRunnable implements Runnable {
    public final Context context;
    public final SdkConfig config;
    /**
     * Receives the success or failure result, delivered on the main thread through
     * VallaNiaAds.safeCallbackOnMainThread.
     */
    public final SDKInitCallback callback;

    public SdkInitRunnable(Context context, SdkConfig config, SDKInitCallback callback) {
        this.context = context;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            long startTime = System.currentTimeMillis();
            ComponentRegistry registry = ComponentRegistry.getInstance();
            // The registrar takes its context from AppContextHolder rather than from the context
            // field of this runnable.
            new ComponentRegistrar(AppContextHolder.getInstance().getContext()).register(registry);
            AdFlowConfig.getInstance();
            // Tracking database setup is skipped for a null context, and any exception from it is
            // swallowed so startup continues without a track DAO.
            try {
                if (!ObjectUtil.isNull(context)) {
                    SdkHolder.INSTANCE.context = context;
                    TrackDao trackDao = new TrackDao(context);
                    SdkHolder.INSTANCE.trackDao = trackDao;
                    trackDao.init();
                }
            } catch (Exception ignored) {
                // a failing track database does not stop the initialization
            }
            ApiProviderManager.getInstance().init();

            // config.logLevel is read without a null check, so a null config throws here and
            // control goes to the catch block and the failure callback.
            VallaniaLog.setLogLevel(config.logLevel);
            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_STARTED);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK initialize has been called with ad unit: ");

            ConsentManager.INSTANCE.consentProvider = TcfManager.INSTANCE;
            MetadataProvider.INSTANCE.appMetaData.appKey = config.appKey;

            // Campaign storage is only wired up when a context is given; with a null context
            // CampaignStore keeps whatever it held before.
            if (!ObjectUtil.isNull(context)) {
                CampaignStore.INSTANCE.context = context;
                CampaignStore.INSTANCE.campaignDao = new CampaignDao(context);
            }

            // 2. 标记SDK已初始化
            VallaNiaAds.sSdkInitialized.set(true);

            // 3. 立即通知Track系统当前的DNT状态
            TrackHelper.setDoNotTrack(VallaNiaAds.isDoNotTrackStatus());

            // Track initialization started event
            TrackManager.getInstance().trackEvent(new TrackEventData(null, "INIT_STARTED")
                    .putExtra("describe","SDK initialization started"));
            // App settings must be loaded before initExecutors below, because it reads the
            // threadPool section of the loaded settings config.
            AppSettingHolder.INSTANCE.init();
            ExecutorManager.execute(new AdTypeSettingInitTask(AdTypeSettings.INSTANCE), "AdTypeSetting-init");
            ExecutorManager.execute(new AdUnitSettingInitTask(AdSettingsResolver.INSTANCE), "AdUnitSetting-init");
            FileCache.init();
            ExecutorManager.initExecutors(ThreadPoolConfig.fromSettings(AppSettingHolder.INSTANCE.settings.getConfig().threadPool), true);

            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_FINISHED, "SDK FINISH");
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "init success");

            VallaNiaAds.safeCallbackOnMainThread(callback, true, null);

            // Track initialization completed event
            long endTime = System.currentTimeMillis();
            // Duration is wall-clock milliseconds since the start of run(), measured after the
            // success callback call returns; for example, a start of 1000 and an end of 1350 logs
            // 350.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK init duration:" + (endTime-startTime));

            TrackManager.getInstance().trackEvent(new TrackEventData(null, "INIT_FINISHED")
                    .putExtra("describe","SDK initialized and ready")
                    .putExtra("duration", endTime - startTime));
        } catch (Exception e) {
            // Track initialization failed event
            TrackManager.getInstance().trackEvent(new TrackEventData(null, "INIT_FAILED")
                    .putExtra("init_failed_reason", "SDK initialized failed" + e.getMessage()));
            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_FAILED, "SDK initialization failed: " + e.getMessage());
            // The failure callback always carries INIT_FAILED_INTERNAL_ERROR whatever the cause;
            // the exception message only reaches the log and the tracking event.
            VallaNiaAds.safeCallbackOnMainThread(callback, false, ComponentError.create(ComponentError.INIT_FAILED_INTERNAL_ERROR));
        }
        finally {
            // Runs on both paths, so the initializing flag does not stay set after run() ends; the
            // m_init_sdk event uses an empty app key when config is null.
            VallaNiaAds.sSdkInitializing.set(false);
            TrackManager.getInstance().trackEvent(new TrackEventData(null, "m_init_sdk")
                    .putExtra("app_key", config == null ? "" : config.appKey).putExtra("sdk_version", "2.0.4.2"));
        }
    }
}
