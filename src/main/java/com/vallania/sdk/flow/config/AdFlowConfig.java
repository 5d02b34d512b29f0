/*
 * Holds the ad flow configuration as one JSON document in a lazily created singleton and exposes
 * typed lookups into it. updateFlowConfig() loads a config string from AdFlowConfigManager and
 * parses it. It then registers the API provider classes the config names in ApiRegistry and sets
 * the browser agent from the click settings. AdFlowDownloadListener calls it after a new file is
 * downloaded. Getters read either the "adFlow" section (scenes, callbacks, providers) or the
 * "globalConfig" section (timeouts, cache, thread pool, trackers, hosts), logging any lookup
 * failure and falling back to null, an empty value or a default instead of throwing.
 */
package com.vallania.sdk.flow.config;

import android.text.TextUtils;

import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.volley.TimeoutConfig;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdFlowConfig {

    private static final String TAG = "AdFlowConfig";
    /**
     * The field is volatile so that a thread seeing a non-null instance in getInstance also sees
     * the state its constructor set, including the first config load.
     */
    private static volatile AdFlowConfig instance;
    /**
     * This stays null until a non-empty config string parses. All lookups except getConfig reach
     * it through getAdFlowConfig or getGlobalConfig, whose catch turns a null config into a null
     * result.
     */
    private JSONObject config;

    /**
     * The config is loaded once, on the first getInstance call. A failed or empty load leaves
     * config null rather than failing construction.
     */
    private AdFlowConfig() {
        updateFlowConfig();
    }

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
            if (adFlowConfig == null || !adFlowConfig.has("apiProviders")) {
                return;
            }
            JSONObject apiProviders = adFlowConfig.getJSONObject("apiProviders");
            // Each key is an API type, and its value is the fully qualified class name of the
            // provider to register for it, e.g. {"click": "example.ClickProvider"}.
            Iterator<String> keys = apiProviders.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // A failure on one entry is caught inside registerApiProvider, so the remaining
                // keys are still registered. Only an error reading the JSON itself stops the loop.
                registerApiProvider(key, apiProviders.getString(key));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to initialize API providers, e = " + e);
        }
    }

    private void registerApiProvider(String apiType, String providerClassName) {
        try {
            Class<?> providerClass = Class.forName(providerClassName);
            // Classes that do not implement ApiProvider are skipped silently. The class also needs
            // an accessible no-argument constructor for newInstance to succeed; otherwise the
            // outer catch logs the failure.
            if (!ApiProvider.class.isAssignableFrom(providerClass)) {
                return;
            }

            ApiProvider provider = (ApiProvider) providerClass.newInstance();
            ApiRegistry registry = ApiRegistry.instance;
            try {
                registry.providers.put(apiType, provider);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ApiRegistry] registerProvider failed: " + e);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to register API provider, e = " + e);
        }
    }

    public void updateFlowConfig() {
        try {
            String configStr = AdFlowConfigManager.loadAssetConfig();
            // An empty result leaves the previous config, providers and browser agent in place.
            if (!TextUtils.isEmpty(configStr)) {
                this.config = new JSONObject(configStr);
                initializeApiProviders();
                JSONObject clickApiConfig = getClickApiConfig();
                if (clickApiConfig != null) {
                    // A missing "showInAppBrowser" counts as true and selects IN_APP, and only an
                    // explicit false selects NATIVE. When clickApiConfig itself is absent, the
                    // browser agent is not touched.
                    boolean showInAppBrowser = clickApiConfig.optBoolean("showInAppBrowser", true);
                    VallaNiaAds.setBrowserAgentFromAdFlow(showInAppBrowser
                            ? VallaNiaAds.BrowserAgent.IN_APP : VallaNiaAds.BrowserAgent.NATIVE);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to initialize config, e = " + e);
        }
    }

    /**
     * This form replaces only the parsed document. Unlike the no-argument form, it registers no
     * providers and does not touch the browser agent, and on a parse error the old config stays.
     */
    public void updateFlowConfig(String newConfig) {
        try {
            this.config = new JSONObject(newConfig);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to update config, e = " + e);
        }
    }

    public JSONObject getConfig() {
        return config;
    }

    public JSONObject getAdFlowConfig() {
        try {
            // This throws, and so returns null, both when config is still null and when the
            // "adFlow" key is missing. Getters chained on it rely on the same catch.
            return config.getJSONObject("adFlow");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to get ad flow config, e = " + e);
            return null;
        }
    }

    public JSONObject getSceneConfig(String sceneName) {
        try {
            // A missing level, e.g. no "scenes" object or no entry for sceneName, throws
            // JSONException or NullPointerException, which is caught and turned into null.
            return getAdFlowConfig()
                    .getJSONObject("scenes")
                    .getJSONObject(sceneName);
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

    public JSONObject getGlobalConfig() {
        try {
            return config.getJSONObject("globalConfig");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to get global config, e = " + e);
            return null;
        }
    }

    public JSONObject getTimeoutsConfig() {
        try {
            JSONObject globalConfig = getGlobalConfig();
            if (globalConfig == null) {
                return null;
            }

            // optJSONObject returns null for a missing or non-object "timeouts", so callers get
            // null in that case too.
            return globalConfig.optJSONObject("timeouts");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowConfig] getTimeoutsConfig Failed: " + e);
            return null;
        }
    }

    public TimeoutConfig getAdRequestTimeOut() {
        try {
            JSONObject timeoutsConfig = getTimeoutsConfig();
            if (timeoutsConfig != null) {
                // If "adApi" is missing, optJSONObject yields null, and TimeoutConfig receives
                // that null. Only a missing timeouts section uses the no-argument constructor.
                return new TimeoutConfig(timeoutsConfig.optJSONObject("adApi"));
            }
            return new TimeoutConfig();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowConfig] getAdRequestTimeOut Failed: " + e);
            return new TimeoutConfig();
        }
    }

    public TimeoutConfig getMetricsRequestTimeOut() {
        try {
            JSONObject timeoutsConfig = getTimeoutsConfig();
            if (timeoutsConfig != null) {
                return new TimeoutConfig(timeoutsConfig.optJSONObject("metricsApi"));
            }
            return new TimeoutConfig();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowConfig] getMetricsRequestTimeOut Failed: " + e);
            return new TimeoutConfig();
        }
    }

    public TimeoutConfig getDownloadRequestTimeOut() {
        try {
            JSONObject timeoutsConfig = getTimeoutsConfig();
            if (timeoutsConfig != null) {
                return new TimeoutConfig(timeoutsConfig.optJSONObject("fileDownload"));
            }
            return new TimeoutConfig();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowConfig] getDownloadRequestTimeOut Failed: " + e);
            return new TimeoutConfig();
        }
    }

    public TimeoutConfig getOtherRequestTimeOut() {
        try {
            JSONObject timeoutsConfig = getTimeoutsConfig();
            if (timeoutsConfig != null) {
                return new TimeoutConfig(timeoutsConfig.optJSONObject("otherApi"));
            }
            return new TimeoutConfig();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowConfig] getOtherRequestTimeOut Failed: " + e);
            return new TimeoutConfig();
        }
    }

    public JSONObject getCacheStrategyConfig() {
        try {
            JSONObject globalConfig = getGlobalConfig();
            if (globalConfig == null) {
                return null;
            }

            return globalConfig.optJSONObject("cacheStrategy");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowConfig] getCacheStrategyConfig Failed: " + e);
            return null;
        }
    }

    public JSONObject getThreadPoolConfig() {
        try {
            JSONObject globalConfig = getGlobalConfig();
            if (globalConfig == null) {
                return null;
            }

            return globalConfig.optJSONObject("threadPool");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowConfig] getThreadPoolConfig Failed: " + e);
            return null;
        }
    }

    public JSONObject getEventApiConfig() {
        // There is no try block here because getGlobalConfig already catches every failure and
        // returns null.
        JSONObject globalConfig = getGlobalConfig();
        if (globalConfig != null) {
            return globalConfig.optJSONObject("eventApi");
        }
        return null;
    }

    public int getAnrTimeout() {
        JSONObject globalConfig = getGlobalConfig();
        if (globalConfig != null) {
            // optInt falls back to 5000 both when "anrTimeout" is absent and when it cannot be
            // read as a number.
            return globalConfig.optInt("anrTimeout", 5000);
        }
        else {
            return 5000;
        }
    }

    public String getOmJs() {
        JSONObject globalConfig = getGlobalConfig();
        if (globalConfig != null) {
            return globalConfig.optString("omJs", "");
        }
        else {
            return "";
        }
    }

    public JSONObject getTrackerStrategyConfig() {
        try {
            JSONObject globalConfig = getGlobalConfig();
            if (globalConfig == null) {
                return null;
            }

            return globalConfig.optJSONObject("trackerStrategy");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowConfig] getTrackerStrategyConfig Failed: " + e);
            return null;
        }
    }

    public List<String> getNotRedirectHost() {
        List<String> notRedirectHost = new ArrayList<>();
        try {
            JSONObject globalConfig = getGlobalConfig();
            if (globalConfig == null) {
                return notRedirectHost;
            }

            // Non-string entries are dropped, e.g. ["a.com", 5, "b.com"] gives [a.com, b.com].
            // Every path returns the same list, so callers never get null, and an exception
            // partway through the loop returns the hosts collected so far.
            JSONArray hostArray = globalConfig.optJSONArray("notRedirectHost");
            if (hostArray != null) {
                for (int i = 0; i < hostArray.length(); i++) {
                    Object object = hostArray.get(i);
                    if (object instanceof String) {
                        notRedirectHost.add((String) object);
                    }
                }
            }
            return notRedirectHost;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowConfig] getNotRedirectHost Failed: " + e);
            return notRedirectHost;
        }
    }

    public JSONObject getClickApiConfig() {
        try {
            JSONObject globalConfig = getGlobalConfig();
            if (globalConfig == null) {
                return null;
            }

            return globalConfig.optJSONObject("clickApiConfig");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowConfig] getClickApiConfig Failed: " + e);
            return null;
        }
    }

    public JSONObject getViewControlConfig() {
        try {
            // This uses the fixed path adFlow.scenes.show.viewControl, which is the same as
            // getSceneConfig("show") followed by its "viewControl" object.
            return getAdFlowConfig()
                    .getJSONObject("scenes")
                    .getJSONObject("show")
                    .getJSONObject("viewControl");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Failed to get viewControl config: error = " + e);
            return null;
        }
    }
}
