/*
 * Runs the SDK start-up sequence once as a Runnable. It sets logging, registers components, and
 * prepares tracking and campaign storage when a context is given. It then loads settings and
 * templates, marks the SDK initialized, and queues the ad type, ad unit and executor-config
 * background tasks. The result goes to the callback through VallaNiaAds on the main thread: true
 * on success, or false with an internal-error ComponentError if any step throws. The finally block
 * always clears the VallaNiaAds "initializing" flag and sends one m_init_sdk tracking event,
 * whichever way the run ends.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.base.common.campaign.db.CampaignDatabase;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataConstants;
import com.vallania.sdk.base.common.metadata.SdkMetadata;
import com.vallania.sdk.base.common.executor.ExecutorFactory;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.setting.AdTypeSettingHolder;
import com.vallania.sdk.base.common.setting.AdTypeSettingTask;
import com.vallania.sdk.base.common.setting.AdUnitSettingHolder;
import com.vallania.sdk.base.common.setting.AdUnitSettingTask;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.manager.AdManagerHolder;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.components.video.template.style.StyleTemplateLoader;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.ComponentHub;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.registry.ComponentRegistry;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.track.db.TrackDatabase;

public final class SdkInitTask implements Runnable {

    public final InitConfig config;
    public final Context context;
    public final SDKInitCallback callback;

    /**
     * All three values are stored as given with no null checks. A null config makes run() throw
     * inside the try, and the finally block then throws again when it reads config.appKey.
     */
    public SdkInitTask(Context c, InitConfig cfg, SDKInitCallback cb) {
        this.config = cfg;
        this.context = c;
        this.callback = cb;
    }

    @Override
    public final void run() {
        // Taken before any work so the reported duration covers the whole sequence, for example
        // 1000 at start and 1350 at the end gives 350.
        long startTime = System.currentTimeMillis();
        try {
            VallaniaLog.setLogLevel(config.logLevel);
            ComponentHub componentHub = ComponentHub.getInstance();
            // Registration uses the context from AppContextHolder, not the context passed to this
            // task, so it runs even when that context is null.
            new ComponentRegistry(AppContextHolder.getInstance().getContext()).registerAll(componentHub);
            // Make sure the flow config instance exists
            AdFlowConfig.getInstance();

            // Initialize tracking storage
            TrackStorage trackStorage = TrackStorageHolder.INSTANCE;
            // With a null context, tracking storage is skipped entirely rather than failing the
            // init.
            if (context != null) {
                try {
                    // The context is stored before the database is built, so if construction or
                    // open() throws, the storage keeps the context but may hold no opened
                    // database.
                    trackStorage.context = context;
                    TrackDatabase trackDatabase = new TrackDatabase(context);
                    trackStorage.database = trackDatabase;
                    trackDatabase.open();
                } catch (Exception ignored) {
                    // Failures here don't stop the SDK init
                }
            }

            ApiProviderManager.getInstance().init(); // Ensure API provider is initialized
            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_STARTED);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK initialize has been called with ad unit: ");


            // Initialize core settings
            SettingsHolder.INSTANCE.initialize();
            //Initialize the video style template loading
            if (StyleTemplateLoader.INSTANCE.templates.get() == null) {
                // Templates load only when none are held yet, so running init again does not
                // reload them.
                StyleTemplateLoader.INSTANCE.load();
            }
            // Share metadata with the ad manager
            AdManagerHolder.INSTANCE.metadata = MetadataConstants.DEFAULT;
            // The app key from the config is copied into the shared metadata for later requests.
            SdkMetadata.INSTANCE.appInfo.appKey = config.appKey;

            //Initialize campaign storage
            CampaignStorage campaignStorage = AdResponseStore.INSTANCE;
            // The campaign database is only constructed here. Unlike the track database, open() is
            // not called on it in this method.
            if (context != null) {
                campaignStorage.context = context;
                campaignStorage.database = new CampaignDatabase(context);
            }

            // Set before the remaining steps and the success callback. If a later step throws, the
            // flag is cleared when the failure is reported.
            VallaNiaAds.sSdkInitialized.set(true);
            // This runs after the initialized flag is set, so tracking calls here and later see an
            // initialized SDK.
            TrackHelper.trackDntStatus(VallaNiaAds.isDoNotTrackStatus());
            TrackManager.getInstance().dispatchEvent(
            new TrackEvent(null, "INIT_STARTED").put("describe", "SDK initialization started"));

            // Request settings for the init stage
            SettingsHolder.INSTANCE.request("init", true);

            // Load ad type config
            TaskExecutor.execute(new AdTypeSettingTask (AdTypeSettingHolder.INSTANCE),
                    "AdTypeSetting-init");

            // Load ad unit settings
            TaskExecutor.execute(new AdUnitSettingTask (AdUnitSettingHolder.INSTANCE),
                    "AdUnitSetting-init");

            // Initialize the file cache
            FileCache.init();

            // Start the background task built from the current settings
            TaskExecutor.submit(ExecutorFactory.createTask(SettingsHolder.INSTANCE.store.getConfig().executorConfig), true);

            // Initialization completed successfully
            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_FINISHED, "SDK FINISH");
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "init success");
            // The success callback is issued before the duration is computed and the finish event
            // is sent.
            VallaNiaAds.safeCallbackOnMainThread(callback, true, null);
            long duration = System.currentTimeMillis() - startTime;

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK init duration:" + duration);
            TrackManager.getInstance().dispatchEvent(
                new TrackEvent(null, "INIT_FINISHED")
                    .put("describe", "SDK initialized and ready")
                    .put("duration", Long.valueOf(duration)));

        } catch (Exception e) {
            // e.getMessage() is appended directly after "failed" with no separator and may be
            // null, which gives "...failednull".
            TrackManager.getInstance().dispatchEvent(
                new TrackEvent(null, "INIT_FAILED")
                    .put("init_failed_reason", "SDK initialized failed" + e.getMessage()));
            // Initialization failed with error code
            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_FAILED,
                    "SDK initialization failed: " + e.getMessage());
            // Undoes the flag set before tracking started, so a failed init is not reported as
            // initialized.
            VallaNiaAds.sSdkInitialized.set(false);
            VallaNiaAds.safeCallbackOnMainThread(callback, false, ComponentError.create(ComponentError.INIT_FAILED_INTERNAL_ERROR));
        }finally {
            // Runs on both paths, so a later init attempt is never blocked by a stale in-progress
            // flag.
            VallaNiaAds.sSdkInitializing.set(false);
            TrackManager.getInstance().dispatchEvent(
                new TrackEvent(null, "m_init_sdk")
                    .put("app_key", config.appKey)
                    .put("sdk_version", "2.0.7.2"));
        }
    }

}
