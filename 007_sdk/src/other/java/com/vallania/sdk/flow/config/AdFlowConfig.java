/*
 * Keeps the ad flow configuration as a lazily created singleton JSON object and offers lookups
 * into its "adFlow" section: scenes, callbacks and the show scene's viewControl. The no-argument
 * update reloads from AdFlowConfigManager's local copy and, when that copy is non-empty, creates
 * and registers with ApiRegistry each ApiProvider class named under adFlow.apiProviders. Each
 * getter logs and returns null when a key is missing or no config is loaded yet, so callers must
 * check for null.
 */
package com.vallania.sdk.flow.config;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * AdFlow配置管理类
 * 负责加载和管理广告流程配置。
 */
public class AdFlowConfig {

    private static final String TAG = "AdFlowConfig";

    // 单例实例
    private static volatile AdFlowConfig instance;

    // 配置数据
    private JSONObject config;

    /**
     * 私有构造函数
     */
    private AdFlowConfig() {
        // Construction loads the config at once, so the first getInstance call may read local
        // storage and create providers by reflection.
        updateFlowConfig();
    }

    /**
     * 获取单例实例
     */
    public static AdFlowConfig getInstance() {
        if (instance == null) {
            synchronized (AdFlowConfig.class) {
                if (instance == null) {
                    instance = new AdFlowConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Each entry maps an API key to a fully qualified class name; an exception while iterating
     * ends the loop but keeps the providers already registered.
     */
    private void initializeApiProviders() {
        try {
            JSONObject adFlow = getAdFlowConfig();
            if (adFlow == null || !adFlow.has("apiProviders")) {
                return;
            }

            JSONObject providers = adFlow.getJSONObject("apiProviders");
            Iterator<String> keys = providers.keys();

            while (keys.hasNext()) {
                String apiKey = keys.next();
                String providerClass = providers.getString(apiKey);
                registerApiProvider(apiKey, providerClass);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("Failed to initialize API providers, e = ", e));
        }
    }

    private void registerApiProvider(String apiKey, String providerClass) {
        try {
            // The class needs an accessible no-argument constructor for newInstance; a class that
            // does not implement ApiProvider is skipped without a log entry.
            Class<?> clazz = Class.forName(providerClass);
            if (ApiProvider.class.isAssignableFrom(clazz)) {
                ApiProvider provider = (ApiProvider) clazz.newInstance();
                ApiRegistry.getInstance().registerProvider(apiKey, provider);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("Failed to register API provider, e = ", e));
        }
    }


    /**
     * 更新配置
     */
    public void updateFlowConfig() {
        try {
            // 从本地文件加载配置
            JSONObject localConfig = AdFlowConfigManager.getLocalAdFlowConfig();
            // A missing or empty local config keeps the previous config and providers unchanged.
            if (localConfig != null && localConfig.length() != 0) {
                this.config = localConfig;
                initializeApiProviders();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("Failed to initialize config, e = ", e));
        }
    }

    public void updateFlowConfig(String cacheKey) {
        try {
            // The argument is parsed as JSON text; on a parse failure the old config stays, and
            // unlike the no-argument update, no providers are registered here.
            this.config = new JSONObject(cacheKey);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("Failed to update config, e = ", e));
        }
    }

    /**
     * 获取完整配置
     */
    public JSONObject getConfig() {
        // The same live object is returned, so changes made by a caller are seen by every reader.
        return config;
    }

    /**
     * 获取广告流程配置
     */
    public JSONObject getAdFlowConfig() {
        try {
            // A null config raises an exception here, which is caught, so the result is null.
            JSONObject adFlow = config.getJSONObject("adFlow");
            return adFlow;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("Failed to get ad flow config, e = ", e));
            return null;
        }
    }


    /**
     * 获取场景配置
     *
     * @param sceneName 场景名称
     */
    public JSONObject getSceneConfig(String sceneName) {
        try {
            // When getAdFlowConfig returns null, the chained call throws, and the catch turns that
            // into null.
            return getAdFlowConfig().getJSONObject("scenes").getJSONObject(sceneName);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("Failed to get scene config, e = ", e));
            return null;
        }
    }

    /**
     * 获取回调配置
     */
    public JSONObject getCallbacksConfig() {
        try {
            return getAdFlowConfig().getJSONObject("callbacks");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("Failed to get callbacks config, e = ", e));
            return null;
        }
    }


    /**
     * 获取 viewControl 配置
     */
    public JSONObject getViewControlConfig() {
        try {
            // The lookup path is adFlow, then scenes, then show, then viewControl.
            JSONObject viewControl = getAdFlowConfig().getJSONObject("scenes")
                    .getJSONObject("show")
                    .getJSONObject("viewControl");
            return viewControl;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("Failed to get viewControl config: error = ", e));
            return null;
        }
    }

}
