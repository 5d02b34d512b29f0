/*
 * Holds the SDK's network settings and converts them to and from a JSON string. The constructor
 * fills every field with a default, and fromJson starts from those defaults and replaces only what
 * it can read. Each nested config is read and written as a JSON string through its own class's
 * methods. The host list is the only field stored as a real JSON array. toJson writes the same
 * keys that fromJson reads, so its output can be parsed back.
 */
package com.vallania.sdk.base.common.setting.model.config;

import android.text.TextUtils;

import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkConfig {

    // 默认不进行重定向的域名
    public static final List<String> defaultNotRedirectHosts = List.of("play.google.com", "market.android.com");

    public ApiTimeOutConfig timeouts;

    public ThreadPoolConfig threadPool;

    public CacheStrategyConfig cacheStrategy;

    public List<String> notRedirectHost;      //不进行重定向的域名

    public ClickApiConfig clickApiConfig;           //点击相关配置

    public TrackerStrategyConfig trackerStrategy ;  // 跟踪网络策略

    public String omJs;  // omJs 数据

    public int anrTimeout = 5000; // anr 超时检测

    public NetworkConfig() {
        this.timeouts = new ApiTimeOutConfig();
        this.threadPool = new ThreadPoolConfig();
        this.cacheStrategy = new CacheStrategyConfig();
        // Every new instance shares this default list rather than getting its own copy.
        this.notRedirectHost = defaultNotRedirectHosts;
        this.clickApiConfig = new ClickApiConfig();
        this.trackerStrategy = new TrackerStrategyConfig();
        this.omJs = "";
    }

    public static NetworkConfig fromJson(String jsonString) {
        NetworkConfig model = new NetworkConfig();
        // A null or empty input returns the constructor defaults without parsing.
        if (TextUtils.isEmpty(jsonString)) {
            return model;
        }

        try {
            JSONObject json = new JSONObject(jsonString);
            // optString returns an empty string for a missing key, so each nested parser gets ""
            // instead of null when the key is absent.
            model.timeouts = ApiTimeOutConfig.fromJson(json.optString("timeouts"));
            model.threadPool = ThreadPoolConfig.fromJson(json.optString("threadPool"));
            model.cacheStrategy = CacheStrategyConfig.fromJsonString(json.optString("cacheStrategy"));
            JSONArray notRedirectJSONArray = json.optJSONArray("notRedirectHost");

            List redirectHosts = new ArrayList<>();
            // If the key is missing or is not an array, the default host list from the constructor
            // stays.
            if (notRedirectJSONArray != null) {
                for (int i = 0; i < notRedirectJSONArray.length(); i++) {
                    try {
                        // Entries that come back null or throw are skipped one by one, so a bad
                        // entry does not drop the rest of the list. For example, ["a.com", null]
                        // yields ["a.com"].
                        Object host = JsonUtils.parseValue(notRedirectJSONArray.get(i));
                        if(host!=null){
                            redirectHosts.add(host);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // An array with nothing usable, such as [] or [null], falls back to the default
                // hosts instead of an empty list.
                if (redirectHosts.isEmpty()){
                    redirectHosts.addAll(defaultNotRedirectHosts);
                }
                model.notRedirectHost = redirectHosts;
            }

            model.clickApiConfig = ClickApiConfig.fromJsonString(json.optString("clickApiConfig"));
            model.trackerStrategy = TrackerStrategyConfig.fromJson(json.optString("trackerStrategy"));
            model.anrTimeout = json.optInt("anrTimeout",5000);
            model.omJs = json.optString("omJs","");

        } catch (Exception e) {
            // Fields assigned before the failure keep their parsed values, and later fields keep
            // their defaults.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("toModel, e = ", e));
        }

        return model;
    }

    public static String toJson(NetworkConfig source) {
        JSONObject json = new JSONObject();
        // A null source is written as an all-default config.
        if (source == null) {
            source = new NetworkConfig();
        }

        try {
            String s = ApiTimeOutConfig.toJson(source.timeouts);
            if (null != s) {
                // Nested configs go in as string values, not nested objects, which matches
                // fromJson reading them with optString.
                json.put("timeouts", s);
            }
            s = ThreadPoolConfig.toJson(source.threadPool);
            if (null != s) {
                json.put("threadPool", s);
            }
            s = CacheStrategyConfig.toJsonString(source.cacheStrategy);
            if (null != s) {
                json.put("cacheStrategy", s);
            }
            JSONArray _array = null;
            List<String> list = source.notRedirectHost;
            if (list != null) {
                _array = new JSONArray();
                // If an append fails partway, the array built so far is still written.
                try {
                    for (int i = 0, a = list.size(); i < a; i++) {
                        _array.put(list.get(i));
                    }
                } catch (Exception e) {
                }
            }
            if (null != _array) {
                json.put("notRedirectHost", _array);
            }
            s=ClickApiConfig.toJsonString(source.clickApiConfig);
            if (null != s) {
                json.put("clickApiConfig", s);
            }
            s=TrackerStrategyConfig.toJson(source.trackerStrategy);
            if (null != s) {
                json.put("trackerStrategy", s);
            }
            json.put("anrTimeout", Integer.valueOf(source.anrTimeout));
            // A null omJs leaves the key out, and a later fromJson reads it back as the default
            // "".
            if(null != source.omJs){
                json.put("omJs",source.omJs);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    MessageFormatter.format("    >> [TrackerStrategyConfig] toJsonString Failed: ", e));
        }
        // After an exception, the JSON holds only the keys put before the failure.
        return json.toString();
    }
}
