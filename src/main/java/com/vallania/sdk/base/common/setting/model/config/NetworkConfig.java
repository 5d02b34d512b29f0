/*
 * Aggregates the network settings: nested timeout, thread pool, cache, click and tracker configs,
 * plus a host list, an omJs string, an OM flag and anrTimeout. toJsonString stores each nested
 * config as a JSON string made by that config's own toJsonString. parse passes each one back to
 * the matching parse, so both sides must agree on key names. Every field starts at a default, and
 * parse replaces it only when the input is readable.
 */
package com.vallania.sdk.base.common.setting.model.config;

import android.text.TextUtils;

import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.JsonArrayUtil;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkConfig {
    /**
     * List.of gives an immutable list. Instances that keep the default share it, so adding to
     * their notRedirectHosts throws UnsupportedOperationException.
     */
    public static final List defaultNotRedirectHosts = List.of(
            "play.google.com", "market.android.com");
    public static final String defaultOmJs = CommonConstants.DEFAULT_OM_JS;
    public boolean omEnabled = true;

    public ApiTimeoutConfig timeouts = new ApiTimeoutConfig();
    public ThreadPoolConfig threadPool = new ThreadPoolConfig();
    public CacheStrategyConfig cacheStrategy = new CacheStrategyConfig();
    public List notRedirectHosts = defaultNotRedirectHosts;
    public ClickApiConfig clickApiConfig = new ClickApiConfig();
    public TrackerStrategyConfig trackerStrategy = new TrackerStrategyConfig();
    public String omJs = defaultOmJs;
    public int anrTimeout = 5000;

    /**
     * Replaces a null timeouts with a fresh default instance and keeps it, so callers never get
     * null; getClickApiConfig does the same for clickApiConfig.
     */
    public final ApiTimeoutConfig getTimeouts() {
        if (timeouts == null) {
            timeouts = new ApiTimeoutConfig();
        }
        return timeouts;
    }

    public final ClickApiConfig getClickApiConfig() {
        if (clickApiConfig == null) {
            clickApiConfig = new ClickApiConfig();
        }
        return clickApiConfig;
    }

    public static String toJsonString(NetworkConfig config) {
        // A null config is serialized as a fresh instance, so it yields the default settings
        // instead of an error.
        if (config == null) {
            config = new NetworkConfig();
        }
        JSONObject json = new JSONObject();
        JSONArray hosts = null;
        try {
            String timeouts = ApiTimeoutConfig.toJsonString(config.timeouts);
            if (timeouts != null) {
                json.put("timeouts", timeouts);
            }
            String threadPool = ThreadPoolConfig.toJsonString(config.threadPool);
            if (threadPool != null) {
                json.put("threadPool", threadPool);
            }
            String cacheStrategy = CacheStrategyConfig.toJsonString(config.cacheStrategy);
            if (cacheStrategy != null) {
                json.put("cacheStrategy", cacheStrategy);
            }

            // Hosts go under the key notRedirectHost, the name parse reads. The inner catch keeps
            // the hosts added before a failure. A null list omits the key, which parse turns back
            // into the defaults.
            List<String> list = config.notRedirectHosts;
            if (list != null) {
                hosts = new JSONArray();
                try {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        hosts.put(list.get(i));
                    }
                } catch (Exception ignored) {
                }
            }
            if (hosts != null) {
                json.put("notRedirectHost", hosts);
            }

            String clickApi = ClickApiConfig.toJsonString(config.clickApiConfig);
            if (clickApi != null) {
                json.put("clickApiConfig", clickApi);
            }

            // A null trackerStrategy throws inside the inner try and is logged, so "{}" is still
            // stored and the later keys are still written.
            TrackerStrategyConfig trackerStrategy = config.trackerStrategy;
            JSONObject trackerJson = new JSONObject();
            try {
                trackerJson.put("expireTime", trackerStrategy.expireTime);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [TrackerStrategyConfig] toJsonString Failed: ", e));
            }
            String tracker = trackerJson.toString();
            if (tracker != null) {
                json.put("trackerStrategy", tracker);
            }

            json.put("anrTimeout", config.anrTimeout);

            // A null omJs is left out, and parse then falls back to defaultOmJs, so a null does
            // not survive a round trip.
            String omJs = config.omJs;
            if (omJs != null) {
                json.put("omJs", omJs);
            }
            json.put("om_enabled", config.omEnabled);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [TrackerStrategyConfig] toJsonString Failed: ", e));
        }
        return json.toString();
    }

    public static NetworkConfig parse(String jStr) {
        NetworkConfig result = new NetworkConfig();
        if (!TextUtils.isEmpty(jStr)) {
            try {
                // If jStr is not a JSON object this throws, and the result keeps every default.
                JSONObject json = new JSONObject(jStr);
                // optString returns "" for a missing key, which each nested parse turns into
                // defaults. A nested object value comes back as its text, so both stored forms are
                // accepted.
                result.timeouts = ApiTimeoutConfig.parse(json.optString("timeouts"));
                result.threadPool = ThreadPoolConfig.parse(json.optString("threadPool"));
                result.cacheStrategy = CacheStrategyConfig.parse(json.optString("cacheStrategy"));
                JSONArray temp = json.optJSONArray("notRedirectHost");
                List hosts = defaultNotRedirectHosts;
                List list = new ArrayList();
                // A missing or non-array value keeps the shared default list. Example: ["a", x],
                // where convertElement maps x to null, gives ["a"]. An array where nothing
                // survives, such as [], gets a new list holding the default hosts.
                if (temp != null) {
                    int len = temp.length();

                    for (int i = 0; i < len; i++) {
                        // a bad element is skipped, the rest are still read
                        try {
                            Object value = temp.get(i);
                            Object host = JsonArrayUtil.convertElement(value);
                            if (host != null) {
                                list.add(host);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    if (list.isEmpty()) {
                        list.addAll(hosts);
                    }
                    hosts = list;
                }
                result.notRedirectHosts = hosts;
                result.clickApiConfig = ClickApiConfig.parse(json.optString("clickApiConfig"));
                // Missing or empty tracker text leaves expireTime as the TrackerStrategyConfig
                // constructor sets it. A readable object without expireTime gets 60. Unreadable
                // text is logged and also leaves the constructor value.
                String tackerStr = json.optString("trackerStrategy");
                TrackerStrategyConfig trackerStrategy = new TrackerStrategyConfig();
                if (!TextUtils.isEmpty(tackerStr)) {
                    try {
                        JSONObject object = new JSONObject(tackerStr);
                        trackerStrategy.expireTime = object.optInt("expireTime", 60);
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toModel, e = ", e));
                    }
                }
                result.trackerStrategy = trackerStrategy;
                result.anrTimeout = json.optInt("anrTimeout", 5000);
                result.omJs = json.optString("omJs", defaultOmJs);
                // The key is om_enabled, matching what toJsonString writes.
                result.omEnabled = json.optBoolean("om_enabled", true);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toModel, e = ", e));
            }
        }
        return result;
    }
}
