/*
 * Combines the section configs with a hosts list, a tracker expiry, a script URL and an ANR
 * timeout, each preset by the constructor. fromJsonString reads the sections as text under their
 * keys, the hosts from a JSON array and the tracker section inline. toJsonString writes the
 * sections as strings, the hosts as an array and the last two as plain values, which is the shape
 * fromJsonString reads. Failures are logged, never thrown, and leave the preset or partial result.
 */
package com.vallania.sdk.base.common.setting.model.config;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SettingsConfig {
    public ApiTimeoutConfig  timeouts;
    public ThreadPoolConfig  threadPool;
    public CacheStrategyConfig cacheStrategy;
    public List       notRedirectHost;
    public ClickApiConfig    clickApiConfig;
    public TrackerStrategyConfig trackerStrategy;
    public String omJs;
    public int anrTimeout;

    /**
     * List.of gives an immutable list, shared by every instance that keeps the default, so adding
     * to or removing from it throws UnsupportedOperationException. Only a list parsed from a JSON
     * array is a fresh ArrayList.
     */
    public static final List DEFAULT_NOT_REDIRECT_HOSTS = List.of("play.google.com", "market.android.com");

    public SettingsConfig() {
        timeouts = new ApiTimeoutConfig();
        threadPool = new ThreadPoolConfig();
        cacheStrategy = new CacheStrategyConfig();
        notRedirectHost = DEFAULT_NOT_REDIRECT_HOSTS;
        clickApiConfig = new ClickApiConfig();
        trackerStrategy = new TrackerStrategyConfig();
        omJs = "https://cdn.sdkhost.example/ads/js/omsdk-v1.js";
        anrTimeout = 5000;
    }

    /**
     * Steps run in order inside one outer try, so an exception in one step leaves earlier fields
     * set and later ones at their presets. A null or empty string, or malformed text, returns the
     * presets unchanged.
     */
    public static SettingsConfig fromJsonString(final String json) {
        final SettingsConfig config = new SettingsConfig();
        if (TextUtils.isEmpty(json)) {
            return config;
        }
        try {
            final JSONObject jsonObject = new JSONObject(json);

            // optString gives "" for a missing key and the JSON text of a nested object or string,
            // so a section stored either way is passed on as text.
            config.timeouts = ApiTimeoutConfig.parse(
                    jsonObject.optString("timeouts")
            );
            config.threadPool = ThreadPoolConfig.parse(
                    jsonObject.optString("threadPool")
            );
            config.cacheStrategy = CacheStrategyConfig.parse(
                    jsonObject.optString("cacheStrategy")
            );

            // Entries that normalizeValue turns into null, or that throw, are dropped one at a
            // time. If none survive, as for [], the defaults are copied into the new list so it is
            // never empty. A missing key or a non-array value keeps the shared default list.
            final JSONArray timeoutRatesJson = jsonObject.optJSONArray("notRedirectHost");
            List tmpList = DEFAULT_NOT_REDIRECT_HOSTS;
            if (timeoutRatesJson != null) {
                final int count = timeoutRatesJson.length();
                final List temp  = new ArrayList();
                for (int index = 0; index < count; index++) {
                    try {
                        final Object drUnitObject = JsonUtils.normalizeValue(timeoutRatesJson.get(index));
                        if (drUnitObject != null) {
                            temp.add(drUnitObject);
                        }
                    } catch (Exception ignored) {
                        // unreadable entries are skipped
                    }
                }
                if (temp.isEmpty()) {
                    temp.addAll(DEFAULT_NOT_REDIRECT_HOSTS);
                }
                tmpList = temp;
            }
            config.notRedirectHost = tmpList;

            config.clickApiConfig = ClickApiConfig.parse(
                    jsonObject.optString("clickApiConfig")
            );

            final String trackerStrategyJson = jsonObject.optString("trackerStrategy");
            // Only expireTime is read, with its own fallback of 60 when the key is missing or not
            // numeric. An empty or unparseable section keeps the new instance's values. The inner
            // try stops a bad tracker section from preventing anrTimeout and omJs being read.
            TrackerStrategyConfig tmpTrack = new TrackerStrategyConfig();
            if (!TextUtils.isEmpty(trackerStrategyJson)) {
                try {
                    final JSONObject trackerObj = new JSONObject(trackerStrategyJson);
                    tmpTrack.expireTime = trackerObj.optInt("expireTime", 60);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            ErrorFormatter.format("toModel, e = ", e));
                }
            }
            config.trackerStrategy = tmpTrack;

            // Both fallbacks repeat the constructor's presets, so missing keys give the same
            // values as a default instance.
            config.anrTimeout = jsonObject.optInt("anrTimeout", 5_000);
            config.omJs = jsonObject.optString("omJs", "https://cdn.sdkhost.example/ads/js/omsdk-v1.js");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("toModel, e = ", e));
        }
        return config;
    }

    /**
     * A null argument is replaced by a default instance, so it serializes as the defaults.
     */
    public static String toJsonString(SettingsConfig config){
        final JSONObject json = new JSONObject();
        if (config == null) config = new SettingsConfig();
        try {
            final String timeoutConfigString = ApiTimeoutConfig.toJsonString(config.timeouts);
            if (timeoutConfigString != null) json.put("timeouts", timeoutConfigString);

            final String threadPoolConfigString = ThreadPoolConfig.toJsonString(config.threadPool);
            if (threadPoolConfigString != null) json.put("threadPool", threadPoolConfigString);

            final String cacheStrategyConfigString = CacheStrategyConfig.toJsonString(config.cacheStrategy);
            if (cacheStrategyConfigString != null) json.put("cacheStrategy", cacheStrategyConfigString);

            JSONArray notRedirectHostArray = null;
            final List notRedirectHost = config.notRedirectHost;
            if (notRedirectHost != null) {
                // A null list omits the key, which fromJsonString turns back into the default
                // hosts.
                notRedirectHostArray = new JSONArray();
                try {
                    final int count = notRedirectHost.size();
                    for (int i = 0; i < count; i++) {
                        notRedirectHostArray.put(notRedirectHost.get(i));
                    }
                } catch (Exception ignored) {
                    // keep the hosts added so far
                }
            }
            if (notRedirectHostArray != null) {
                json.put("notRedirectHost", notRedirectHostArray);
            }

            final String clickApiConfigString = ClickApiConfig.toJsonString(config.clickApiConfig);
            if (clickApiConfigString != null) json.put("clickApiConfig", clickApiConfigString);

            final TrackerStrategyConfig trackerStrategyConfig = config.trackerStrategy;
            // Built as an object and stored as its string, {"expireTime":n}, the form
            // fromJsonString parses. A null trackerStrategy throws at the read and is logged, so
            // "{}" is written, which reads back with expireTime 60.
            final JSONObject trackerStrategyJson = new JSONObject();
            try {
                trackerStrategyJson.put("expireTime", trackerStrategyConfig.expireTime);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorFormatter.format("    >> [TrackerStrategyConfig] toJsonString Failed: ", e));
            }
            final String trackerStrategyString = trackerStrategyJson.toString();
            if (trackerStrategyString != null) json.put("trackerStrategy", trackerStrategyString);

            json.put("anrTimeout", config.anrTimeout);
            final String omJs = config.omJs;
            // A null omJs omits the key, so reading restores the default script URL.
            if (omJs != null) json.put("omJs", omJs);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [TrackerStrategyConfig] toJsonString Failed: ", e));
        }
        return json.toString();
    }
}
