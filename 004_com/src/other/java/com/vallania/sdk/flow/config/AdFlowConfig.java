/*
 * Loads the ad flow configuration into one parsed JSON object held by a lazily created singleton,
 * and serves lookups into its "adFlow" section. The constructor and the no-argument
 * updateFlowConfig read text through AdFlowFileManager.loadConfigText, parse it, and then register
 * the API providers listed under "adFlow.apiProviders" into ApiRegistry by creating each named
 * class reflectively. The string overload only replaces the parsed object and registers no
 * providers. Each getter catches its own failure, logs it and returns null, so callers must handle
 * null when nothing was loaded or a key is missing.
 */
package com.vallania.sdk.flow.config;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;

import java.util.Iterator;

import org.json.JSONObject;

public class AdFlowConfig {

    private static final String TAG = "AdFlowConfig";
    private JSONObject config;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * before construction has finished.
     */
    private static volatile AdFlowConfig instance;

    private AdFlowConfig() {
        updateFlowConfig();
    }

    /**
     * The first call runs the constructor, and so the disk or asset read and the provider
     * registration, on the calling thread while holding the class lock.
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

    private void initializeApiProviders() {
        try {
            JSONObject adFlowConfig = getAdFlowConfig();
            // A config without "apiProviders" registers nothing and logs nothing.
            if (adFlowConfig == null || !adFlowConfig.has("apiProviders")) return;
            JSONObject providersJson = adFlowConfig.getJSONObject("apiProviders");
            // Each entry maps a provider name to a class name: an entry named "ads" whose value is
            // a class name gets that class's new instance registered under "ads".
            Iterator<String> keys = providersJson.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                String clsName = providersJson.getString(name);
                registerApiProvider(name, clsName);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to initialize API providers, e = " + e);
        }
    }

    private void registerApiProvider(String name, String clsName) {
        try {
            // The class is loaded without being initialised, and its static initialisers run only
            // when newInstance creates an object.
            Class<?> cls = Class.forName(clsName, false, AdFlowConfig.class.getClassLoader());
            // Classes that do not implement ApiProvider are skipped without a log. A class without
            // an accessible no-argument constructor fails in newInstance and is logged by the
            // outer catch.
            if (!ApiProvider.class.isAssignableFrom(cls)) return;
            ApiProvider p = (ApiProvider) cls.newInstance();
            ApiRegistry registry = ApiRegistry.instance;
            try {
                registry.providers.put(name, p);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ApiRegistry] registerProvider failed: " + e);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to register API provider, e = " + e);
        }
    }

    public void updateFlowConfig() {
        try {
            String configJson = AdFlowFileManager.loadConfigText();
            // Empty text leaves the previous config and providers in place.
            if (!TextUtils.isEmpty(configJson)) {
                this.config = new JSONObject(configJson);
                initializeApiProviders();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to initialize config, e = " + e);
        }
    }

    public void updateFlowConfig(String configJson) {
        try {
            // If parsing fails the previous config stays.
            this.config = new JSONObject(configJson);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to update config, e = " + e);
        }
    }

    public JSONObject getConfig() {
        return config;
    }

    public JSONObject getAdFlowConfig() {
        try {
            // A config that was never loaded throws here, and the exception is turned into a
            // logged null.
            return config.getJSONObject("adFlow");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to get ad flow config, e = " + e);
            return null;
        }
    }
    
    public JSONObject getSceneConfig(String scene) {
        try {
            // When getAdFlowConfig returns null the chained call throws, is caught, and logs a
            // second message.
            return getAdFlowConfig().getJSONObject("scenes").getJSONObject(scene);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to get scene config, e = " + e);
            return null;
        }
    }

    public JSONObject getCallbacksConfig() {
        try {
            return getAdFlowConfig().getJSONObject("callbacks");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to get callbacks config, e = " + e);
            return null;
        }
    }
    
     public JSONObject getViewControlConfig() {
        try {
            // The path is adFlow.scenes.show.viewControl, and a missing level at any step gives
            // null.
            return getAdFlowConfig().getJSONObject("scenes").getJSONObject("show").getJSONObject("viewControl");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to get viewControl config: error = " + e);
            return null;
        }
    }
}
