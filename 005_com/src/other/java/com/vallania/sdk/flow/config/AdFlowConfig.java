/*
 * Holds the process-wide ad flow configuration as a JSON object and exposes lookups into its
 * "adFlow" subtree. The private constructor loads the locally stored config through
 * AdFlowFileManager. Whenever that load returns a non-empty object, it replaces the current config
 * and the classes listed under adFlow.apiProviders are instantiated by reflection and registered
 * in ApiRegistry. Every accessor catches its own failures, logs them and returns null, so callers
 * must null-check rather than expect exceptions.
 */
package com.vallania.sdk.flow.config;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;

import java.util.Iterator;

import org.json.JSONObject;

public class AdFlowConfig {
    private static final String TAG = "AdFlowConfig";
    
    // 单例实例
    private static volatile AdFlowConfig instance;
    
    // 配置
    private JSONObject config;
    
    /**
     * Runs once, on the first getInstance call; if no non-empty local config exists yet, config
     * stays null and every getter returns null until a later updateFlowConfig succeeds.
     */
    private AdFlowConfig() {
        // 从 AdFlowFileManager 获取配置
        updateFlowConfig();
    }
    
    /**
     * Double-checked locking on the volatile instance field ensures only one instance is
     * constructed even when several threads call this at the same time.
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
     * Each key under apiProviders is an API name and each value is a fully qualified class name.
     * The try wraps the whole loop, so a non-string value makes getString throw and the keys after
     * it are not registered.
     */
    private void initializeApiProviders() {
        try {
            JSONObject adFlow = getAdFlowConfig();

            if (adFlow != null && adFlow.has("apiProviders")) {
                JSONObject providers = adFlow.getJSONObject("apiProviders");

                for (Iterator<String> iterator = providers.keys(); iterator.hasNext();) {
                    String apiName = iterator.next();
                    String providerClass = providers.getString(apiName);
                    registerApiProvider(apiName, providerClass);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("Failed to initialize API providers, e = ", e));
        }
    }

    /**
     * The class must implement ApiProvider and have an accessible no-argument constructor. Classes
     * that do not implement ApiProvider are skipped without logging. Load or instantiation errors
     * are caught here, so one bad provider does not stop the others.
     */
    private void registerApiProvider(String apiName, String providerClass) {
        try {
            Class<?> clazz = Class.forName(providerClass);
            if (ApiProvider.class.isAssignableFrom(clazz)) {
                ApiProvider rawProvider = (ApiProvider) clazz.newInstance();

                ApiRegistry registry = ApiRegistry.getInstance();
                registry.registerProvider(apiName, rawProvider);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("Failed to register API provider, e = ", e));
        }
    }
    
    /**
     * Loads the locally stored ad flow config.
     */
    public void updateFlowConfig() {
        try {
            JSONObject flowConfig = AdFlowFileManager.getLocalAdFlowConfig();
            // A null or empty result leaves the previous config and registrations untouched, so a
            // missing local file does not clear a config that is already loaded.
            if (flowConfig != null && flowConfig.length() != 0) {
                 config = flowConfig;
                 initializeApiProviders();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("Failed to initialize config, e = ", e));
        }
    }

    /**
     * Replaces the config with the given JSON.
     * @param configJson
     */
    public void updateFlowConfig(String configJson) {
        try {
            // Only swaps the JSON; providers are not re-registered here. On a parse error config
            // keeps its previous value.
            config = new JSONObject(configJson);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("Failed to update config, e = ", e));
        }
    }
    
    /**
     * config
     */
    public JSONObject getConfig() {
        // Null until a load or update has succeeded.
        return config;
    }
    
    /**
     * adFlow config
     */
    public JSONObject getAdFlowConfig() {
        try {
            // Returns null when config is still null (the resulting NullPointerException is
            // caught) or when the "adFlow" key is missing or not an object.
            return config.getJSONObject("adFlow");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("Failed to get ad flow config, e = ", e));
        }
        return null;
    }
    
    /**
     * scenes config
     * @param scene
     */
    public JSONObject getSceneConfig(String scene) {
        try {
            JSONObject adFlow = getAdFlowConfig();
            // Path is adFlow.scenes.<scene>; a missing level at any step throws, is logged, and
            // yields null.
            JSONObject scenes = adFlow.getJSONObject("scenes");
            return scenes.getJSONObject(scene);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("Failed to get scene config, e = ", e));
        }
        return null;
    }
    
    /**
     * callbacks config
     */
    public JSONObject getCallbacksConfig() {
        try {
            JSONObject adFlow = getAdFlowConfig();
            return adFlow.getJSONObject("callbacks");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("Failed to get callbacks config, e = ", e));
        }
        return null;
    }
    
    /**
     * viewControl config
     */
    public JSONObject getViewControlConfig() {
        try {
            JSONObject adFlow = getAdFlowConfig();
            // Equivalent to reading viewControl from getSceneConfig("show"), so the scene must be
            // named exactly "show".
            JSONObject scenes = adFlow.getJSONObject("scenes");
            JSONObject show = scenes.getJSONObject("show");
            return show.getJSONObject("viewControl");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("Failed to get viewControl config: error = ", e));
        }
        return null;
    }
}
