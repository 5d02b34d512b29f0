/*
 * Runs the SDK start-up sequence on whatever thread executes it. The steps run in a fixed order:
 * track database, API providers, log level, metadata, campaign cache, file cache, server settings
 * and the IO thread pool. The shared flag VallaNiaAds.sSdkInitialized is raised partway through
 * and lowered again if any later step throws. sSdkInitializing is cleared in the finally block
 * whatever the outcome. The caller's SDKInitCallback is reached through safeCallbackOnMainThread,
 * with true after the thread pool starts, or with false and an INIT_FAILED_INTERNAL_ERROR from the
 * catch block.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.base.common.campaign.db.CampaignDatabase;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.executor.ExecutorConfigConverter;
import com.vallania.sdk.base.common.executor.IoExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataSource;
import com.vallania.sdk.base.common.metadata.MetadataStore;
import com.vallania.sdk.base.common.metadata.MetadataStoreHolder;
import com.vallania.sdk.base.common.setting.ServerSettings;
import com.vallania.sdk.base.common.util.NumberParser;
import com.vallania.sdk.base.manager.ManagerHolder;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.MetricsTracker;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.db.TrackDao;
import com.vallania.sdk.utils.SdkUtils;

public final class SdkInitTask implements Runnable {

    public final SDKInitCallback initCallback;
    public final Context context;
    public final InitConfig initConfig;

    public SdkInitTask(Context context, InitConfig initConfig, SDKInitCallback initCallback) {
        this.context = context;
        this.initConfig = initConfig;
        this.initCallback = initCallback;
    }

    @Override
    public void run() {
        // Doing real job for SDK initialization
        try {
            // The start time feeds the duration, in milliseconds, that is logged and sent with
            // INIT_FINISHED.
            long startTime = System.currentTimeMillis();
            TrackDatabaseManager instance = TrackDatabaseManagerHolder.INSTANCE;
            // Track-database setup has its own try block, so an exception here only leaves the
            // singleton without a database, and initialization carries on. An invalid context
            // skips the setup entirely.
            try {
                if (!NumberParser.isInvalidContext(context)) {
                    instance.context = context;
                    TrackDao trackDatabase = new TrackDao(context);
                    instance.trackDatabase = trackDatabase;
                    trackDatabase.resetStatusAsync();
                }
            } catch (Exception ignored) {
                // Track database setup failures do not stop initialization
            }

            ApiProviderManager.getInstance().initialize();

            // If initConfig is null, this line throws and the run goes to the failure path; the
            // finally block then reports an empty app key.
            VallaniaLog.setLogLevel(initConfig.logLevel);
            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_STARTED);

            // 1. init metadata
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK initialize has been called with ad unit: ");
            ManagerHolder.INSTANCE.metadataSource = MetadataSource.DEFAULT;
            MetadataStore metadataStore = MetadataStoreHolder.INSTANCE;
            metadataStore.appInfo.appKey = initConfig.appKey;

            // 2. init campaign cache
            CampaignStore campaignStore = CachedResponseSelector.INSTANCE;
            // The campaign store gets a context and a fresh database only when the context is
            // valid; otherwise its fields are left as they were.
            if (!NumberParser.isInvalidContext(context)) {
                campaignStore.context = context;
                campaignStore.database = new CampaignDatabase(context);
            }

            // 3. init local cache
            FileCache.init();

            // Update initialize flag
            VallaNiaAds.sSdkInitialized.set(true);
            // sSdkInitialized is set before steps 4 and 5 and is cleared again if initialization
            // fails.
            MetricsTracker.getInstance().trackEvent(
                    new TrackEventData("INIT_STARTED", null).addData("describe", "SDK initialization started")
            );

            // 4. init server config
            ServerSettings.INSTANCE.init();

            // 5. init thread pool
            IoExecutor.init(ExecutorConfigConverter.convert(AdFlowConfig.getInstance().getThreadPoolConfig()), true);

            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_FINISHED, "SDK FINISH");
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "init success");
            VallaNiaAds.safeCallbackOnMainThread(initCallback, true, null);
            SdkUtils.afterInit();
            long endTime = System.currentTimeMillis();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK init duration:" + (endTime - startTime));
            MetricsTracker.getInstance().trackEvent(
                    new TrackEventData("INIT_FINISHED", null)
                            .addData("describe", "SDK initialized and ready")
                            .addData("duration", Long.valueOf(endTime - startTime))
            );
        } catch (Exception e) {
            // This undoes the flag raised before steps 4 and 5, so a throw from server settings or
            // thread-pool setup leaves the SDK marked as not initialized.
            VallaNiaAds.sSdkInitialized.set(false);
            MetricsTracker.getInstance().trackEvent(
                    new TrackEventData("INIT_FAILED", null)
                            .addData("init_failed_reason", "SDK initialized failed" + e.getMessage())
            );
            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_FAILED, "SDK initialization failed: " + e.getMessage());
            VallaNiaAds.safeCallbackOnMainThread(initCallback, false, ComponentError.create(ComponentError.INIT_FAILED_INTERNAL_ERROR));
        } finally {
            // Runs on success and failure alike, so the in-progress flag never stays set after
            // this task ends. The m_init_sdk event is tracked on every run.
            VallaNiaAds.sSdkInitializing.set(false);
            MetricsTracker.getInstance().trackEvent(
                    new TrackEventData("m_init_sdk", null)
                            .addData("app_key", null == initConfig ? "" : initConfig.appKey)
                            .addData("sdk_version", "2.0.2.2")
            );
        }
    }

}
