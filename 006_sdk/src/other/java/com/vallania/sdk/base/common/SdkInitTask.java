/*
 * Runs SDK initialization as a Runnable. It sets up the tracking database, the log level, the
 * default consent, the app key, the campaign database, the file cache directories and the download
 * and ad executors, then reports success through the callback on the main thread. sSdkInitialized
 * is set true partway through, before settings preload and the ad executor exist, and is set false
 * again if any step throws. The failure path tracks INIT_FAILED and passes an internal-error
 * ComponentError to the callback. The finally block always clears sSdkInitializing and tracks
 * m_init_sdk.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.base.common.campaign.db.CampaignDao;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.utils.DownloadExecutor;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.executor.ThreadPoolFactory;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.ConsentInfo;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.util.CheckUtils;
import com.vallania.sdk.base.manager.ConsentStateHolder;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.track.db.TrackDatabase;
import com.vallania.sdk.utils.PostInitTasks;

public final class SdkInitTask implements Runnable {
    public final Context appContext;
    public final InitConfig initConfig;
    public final SDKInitCallback initCallback;

    public SdkInitTask(Context context, InitConfig config, SDKInitCallback callback) {
        this.appContext = context;
        this.initConfig = config;
        this.initCallback = callback;
    }

    @Override
    public void run() {
        try {
            long startTime = System.currentTimeMillis();

            // 初始化埋点数据库，失败时忽略
            TrackDbManager trackDbManager = TrackDbHolder.instance;
            // Errors here are swallowed so initialization goes on without the tracking database; a
            // null context leaves it unset.
            try {
                if (!CheckUtils.isNull(appContext)) {
                    trackDbManager.context = appContext;
                    TrackDatabase trackDatabase = new TrackDatabase(appContext);
                    trackDbManager.database = trackDatabase;
                    trackDatabase.init();
                }
            } catch (Exception ignored) {
            }

            ApiProviderManager.getInstance().init();
            VallaniaLog.setLogLevel(initConfig.logLevel);
            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_STARTED);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK initialize has been called with ad unit: ");

            // Consent is reset to the default on every run, before any ad work begins.
            ConsentStateHolder.ManagerHolder.consentInfo = ConsentInfo.DEFAULT;
            MetadataHolder.instance.appInfo.appKey = initConfig.appKey;

            // 初始化广告数据库
            CampaignDbManager campaignDbManager = AdSessionManager.instance;
            // With a null context the campaign DAO is not replaced, and later reads through
            // AdSessionManager.instance use whatever DAO it already holds.
            if (!CheckUtils.isNull(appContext)) {
                campaignDbManager.context = appContext;
                campaignDbManager.campaignDao = new CampaignDao(appContext);
            }
            FileCache.initRootDir();
            FileCache.initCacheDir();
            FileCache.initTempDir();

            // The download executor is in place before the initialized flag is set, which happens
            // just below.
            ExecutorManager.setDownloadExecutor(new DownloadExecutor());
            // 标记 SDK 已初始化
            VallaNiaAds.sSdkInitialized.set(true);

            // 埋点统计 - SDK 初始化开始
            TrackManager.getInstance().track(new TrackEventData("INIT_STARTED", null)
                    .putData("describe", "SDK initialization started"));

            SdkSettings.AdSettings.preload();

            // 创建广告线程池
            ExecutorManager.setAdExecutor(ThreadPoolFactory.create(
                    AdFlowConfig.getInstance().getThreadPoolConfig()), true);

            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_FINISHED, "SDK FINISH");
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "init success");
            // The success callback comes before PostInitTasks and the final track event. An
            // exception from those later steps still reaches the catch, which then also makes a
            // failure callback.
            VallaNiaAds.safeCallbackOnMainThread(initCallback, true, null);
            PostInitTasks.execute();

            long duration = System.currentTimeMillis() - startTime;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK init duration:" + duration);
            TrackManager.getInstance().track(new TrackEventData("INIT_FINISHED", null)
                    .putData("describe", "SDK initialized and ready")
                    .putData("duration", duration));

        } catch (Exception e) {
            // Reached for a failure at any step, even one before the flag was set true.
            VallaNiaAds.sSdkInitialized.set(false);
            TrackManager.getInstance().track(new TrackEventData("INIT_FAILED", null)
                    .putData("init_failed_reason", "SDK initialized failed" + e.getMessage()));
            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_FAILED, "SDK initialization failed: " + e.getMessage());
            VallaNiaAds.safeCallbackOnMainThread(initCallback,
                    false,
                    ComponentError.create(ComponentError.INIT_FAILED_INTERNAL_ERROR));
        } finally {
            // Runs whether or not initialization succeeded, so a new init call is not blocked by a
            // stale in-progress flag.
            VallaNiaAds.sSdkInitializing.set(false);
            TrackManager.getInstance().track(new TrackEventData("m_init_sdk", null)
                    .putData("app_key", initConfig == null ? "" : initConfig.appKey)
                    .putData("sdk_version", "2.0.2.0"));
        }
    }
}
