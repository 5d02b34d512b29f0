/*
 * Runs the SDK's one-time setup on whatever thread executes it. It registers flow components,
 * points the shared environment, tracking database and campaign storage at the given context, and
 * loads global settings, template style and consent. It then records the app key and starts the
 * ad-type and ad-unit setting loads on the thread pool. Last, it rebuilds the pools from the
 * loaded global config. The initialized flag is set true midway and cleared again if any later
 * step throws; the finally block always clears the initializing flag and tracks the init request,
 * whatever the outcome.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.base.common.campaign.db.CampaignDao;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.executor.ThreadPoolConfig;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.metadata.TcfManager;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.AdTypeSettingManager;
import com.vallania.sdk.base.common.setting.AdUnitSettingInitTask;
import com.vallania.sdk.base.common.setting.AdUnitSettingManager;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.InitAdTypeSettingTask;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.manager.AdManagerHolder;
import com.vallania.sdk.flow.ComponentRegistry;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.components.video.template.style.TemplateStyleManager;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.registry.RegistryInitializer;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.track.db.TrackDao;

/**
 * Vallania SDK 初始化任务
 * <ol>
 *   <li>注册 Flow 层组件</li>
 *   <li>初始化 SDK 环境与统计数据库</li>
 *   <li>初始化 ApiProvider</li>
 *   <li>初始化全局设置管理器</li>
 *   <li>初始化模板样式管理器</li>
 *   <li>设置 TCF 管理器</li>
 *   <li>设置 App Key</li>
 *   <li>初始化广告响应存储</li>
 *   <li>检查 App 设置更新</li>
 *   <li>初始化广告类型设置 & 单元设置</li>
 *   <li>初始化文件缓存</li>
 *   <li>初始化线程池</li>
 *   <li>发送初始化结果回调</li>
 * </ol>
 *
 */
public final class SdkInitTask implements Runnable {

    /**
     * Supplies the log level and app key; it is read both in the try and in the finally block, so
     * a null config makes the finally block itself throw out of run.
     */
    public final InitConfig config;
    /**
     * May be null: the environment context, TrackDao and campaign storage are then left unset,
     * while component registration still uses the application context from AppContextHolder.
     */
    public final Context context;
    /**
     * Called through safeCallbackOnMainThread with true on success, or with false and an
     * internal-error ComponentError when a step throws.
     */
    public final SDKInitCallback callback;

    public SdkInitTask(Context context, InitConfig config, SDKInitCallback callback) {
        this.config = config;
        this.context= context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            long sdkStartTime = System.currentTimeMillis();
            // 设置 Log 的打印
            VallaniaLog.setLogLevel(config.logLevel);
            // 注册 Flow 层 RegisterComponent
            ComponentRegistry registry = ComponentRegistry.getInstance();
            new RegistryInitializer(AppContextHolder.get().getContext()).register(registry);
            // 初始化广告SDK流程配置
            AdFlowConfig.getInstance();
            // 拿到SDK环境管理器，初始化相关参数
            SdkEnv env = SdkGlobals.INSTANCE;
            // 设置上下文，失败时忽略
            if (context != null) {
                // Failures while opening the tracking database are swallowed, so init goes on
                // without a TrackDao on the environment.
                try {
                    env.context = context;
                    TrackDao dao = new TrackDao(context);
                    env.trackDao = dao;
                    // Runs asynchronously, so init does not wait for it.
                    dao.resetReportingEventsAsync();
                } catch (Exception ignored) {
                }
            }
            // 初始化 ApiProvider
            ApiProviderManager.getInstance().initProviders();

            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_STARTED);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK initialize has been called with ad unit: ");

            // 初始化全局设置管理器
            AppSettingManager appSettingManager = SettingsHolder.INSTANCE;
            // Must run before checkAppSettingsUpdate and before response's global config is read
            // for the thread pools further down.
            appSettingManager.init();

            // 初始化模板样式管理器（仅在尚未初始化时）
            TemplateStyleManager templateStyleManager = TemplateStyleManager.INSTANCE;
            // Loads the default style only when none is cached, so a repeated init keeps the
            // existing one.
            if (templateStyleManager.cachedDefaultStyle.get() == null) {
                templateStyleManager.loadDefaultStyle();
            }

            // 初始化 TCF 管理器
            AdManagerHolder.instance.consentInfo = TcfManager.instance;

            // 设置设备元数据中的 App Key
            DeviceMetadata deviceMetadata = MetadataHolder.INSTANCE;
            // Overwrites any app key left by an earlier init with the one from config.
            deviceMetadata.appInfo.appKey = config.appKey;

            // 初始化广告响应存储
            CampaignStorage storage = AdResponseStore.INSTANCE;
            // Without a context, storage keeps whatever context and DAO it already had.
            if (context != null) {
                storage.context = context;
                storage.adResponseDao = new CampaignDao(context);
            }

            // 标记 SDK 初始化完成
            VallaNiaAds.sSdkInitialized.set(true);

            // 上报 DNT 状态
            TrackHelper.trackDntStatus(VallaNiaAds.isDoNotTrackStatus());
            // 上报 SDK 初始化开始事件
            TrackManager.getInstance().track(new TrackEventData(null, "INIT_STARTED")
                    .putData("describe", "SDK initialization started"));

            // 检查 App 设置更新强制执行
            appSettingManager.checkAppSettingsUpdate("init", true);

            // 初始化广告类型设置
            AdTypeSettingManager adTypeSettingManager = AdSettingManager.INSTANCE;
            // Ad-type and ad-unit settings load in the background; success is reported without
            // waiting for either.
            ThreadPoolManager.execute(new InitAdTypeSettingTask(adTypeSettingManager), "AdTypeSetting-init");

            // 初始化广告单元设置
            AdUnitSettingManager adUnitSettingManager = AdSettings.INSTANCE;
            ThreadPoolManager.execute(new AdUnitSettingInitTask(adUnitSettingManager), "AdUnitSetting-init");

            // 初始化文件缓存
            FileCache.initCache();
            // 传入 App 配置的线程池
            ThreadPoolManager.initPools(
                    ThreadPoolConfig.fromConfig(appSettingManager.response.getGlobalConfig().threadPool), true);

            VallaniaLog.log(VallaniaLog.SdkLogEvent.INIT_FINISHED, "SDK FINISH");
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "init success");
            // Posted to the main thread by safeCallbackOnMainThread, whichever thread runs this
            // task.
            VallaNiaAds.safeCallbackOnMainThread(callback, true, null);

            long sdkEndTime = System.currentTimeMillis();
            // Wall-clock milliseconds from the start of run, e.g. a start of 1000 and an end of
            // 1450 report 450.
            long duration = sdkEndTime - sdkStartTime;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK init duration:" + duration);

            TrackManager.getInstance().track(new TrackEventData(null, "INIT_FINISHED")
                    .putData("describe", "SDK initialized and ready")
                    .putData("duration", duration));

        } catch (Exception e) {
            // Undoes the flag set earlier in the try block, so a failed run leaves the SDK marked
            // as not initialized.
            VallaNiaAds.sSdkInitialized.set(false);
            TrackManager.getInstance().track(new TrackEventData(null, "INIT_FAILED")
                    .putData("init_failed_reason", "SDK initialized failed" + e.getMessage()));
            VallaniaLog.SdkLogEvent event = VallaniaLog.SdkLogEvent.INIT_FAILED;
            VallaniaLog.log(event, "SDK initialization failed: " + e.getMessage());
            // Callers get only a generic internal-error code; the exception message goes to
            // tracking and the log.
            VallaNiaAds.safeCallbackOnMainThread(callback, false,
                    ComponentError.create(ComponentError.INIT_FAILED_INTERNAL_ERROR));
        } finally {
            // Cleared on both success and failure, so the initializing flag does not stay set
            // after this task ends.
            VallaNiaAds.sSdkInitializing.set(false);
            // 上报 SDK 初始化请求
            TrackManager.getInstance().track(new TrackEventData(null, "m_init_sdk")
                    .putData("app_key", config.appKey).putData("sdk_version", "2.0.7.0"));
        }
    }
}
