/*
 * Holds five timeout groups, each an ImpressionData built from three long values, and converts
 * them to and from JSON. toJsonString writes each group as a string of JSON under its field name.
 * parse reads each group back whether it arrives as that string or as a nested object, so the
 * output of one feeds the other. A fresh instance starts with the static defaults, and parse
 * overrides only the groups it can read.
 */
package com.vallania.sdk.base.common.setting.model.config;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.volley.ImpressionData;

import org.json.JSONObject;

public final class ApiTimeoutConfig {
    /**
     * The three static defaults are shared: every new instance points its fields at these same
     * objects, not at copies.
     */
    public static final ImpressionData defaultTimeout = new ImpressionData(30000L, 30000L, 30000L);
    public static final ImpressionData fileDownloadTimeout = new ImpressionData(30000L, 60000L, 30000L);
    public static final ImpressionData trackTimeout = new ImpressionData(15000L, 15000L, 15000L);
    /**
     * Only trackApi starts from trackTimeout and only fileDownload from fileDownloadTimeout;
     * adApi, otherApi and metricsApi all start from defaultTimeout.
     */
    public ImpressionData trackApi = trackTimeout;
    public ImpressionData adApi = defaultTimeout;
    public ImpressionData otherApi = defaultTimeout;
    public ImpressionData metricsApi = defaultTimeout;
    public ImpressionData fileDownload = fileDownloadTimeout;

    /**
     * Only adApi has this null guard. A null set from outside is replaced by defaultTimeout on the
     * first read, and the field keeps that value afterwards.
     */
    public final ImpressionData getAdApi() {
        if (adApi == null) {
            adApi = defaultTimeout;
        }
        return adApi;
    }

    
    /**
     * A null item throws inside the try, is logged, and gives "{}". An exception at any step stops
     * the later groups, so the result keeps only the keys written before it. A group whose string
     * is null is left out.
     */
    public static String toJsonString(ApiTimeoutConfig item) {
        JSONObject json = new JSONObject();
        try {
            String adApiStr = ImpressionData.toJsonString(item.adApi);
            if (adApiStr != null) {
                json.put("adApi", adApiStr);
            }
            String metricsApiStr = ImpressionData.toJsonString(item.metricsApi);
            if (metricsApiStr != null) {
                json.put("metricsApi", metricsApiStr);
            }
            String fileDownloadStr = ImpressionData.toJsonString(item.fileDownload);
            if (fileDownloadStr != null) {
                json.put("fileDownload", fileDownloadStr);
            }
            String trackApiStr = ImpressionData.toJsonString(item.trackApi);
            if (trackApiStr != null) {
                json.put("trackApi", trackApiStr);
            }
            String otherApiStr = ImpressionData.toJsonString(item.otherApi);
            if (otherApiStr != null) {
                json.put("otherApi", otherApiStr);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ApiTimeOutConfig] toJsonString Failed: ", e));
        }
        return json.toString();
    }

    /**
     * Null or empty input, or text that is not a JSON object, gives all defaults. A group that is
     * missing or neither a nested object nor a string holding one keeps its default, independently
     * of the others.
     */
    public static ApiTimeoutConfig parse(String str) {
        ApiTimeoutConfig timeouts = new ApiTimeoutConfig();
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONObject jsonObject;
                // Text that is not a JSON object throws here, and the catch returns the instance
                // still holding all defaults.
                jsonObject = new JSONObject(str);
                // Groups are read in a fixed order. If fromJson throws for one group, the catch
                // skips every group after it, and those keep their defaults.
                JSONObject adApi = optGroup(jsonObject, "adApi");
                if (adApi != null) {
                    timeouts.adApi = ImpressionData.fromJson(adApi);
                }

                JSONObject metricsApi = optGroup(jsonObject, "metricsApi");
                if (metricsApi != null) {
                    timeouts.metricsApi = ImpressionData.fromJson(metricsApi);
                }

                JSONObject fileDownload = optGroup(jsonObject, "fileDownload");
                if (fileDownload != null) {
                    timeouts.fileDownload = ImpressionData.fromJson(fileDownload);
                }

                JSONObject trackApi = optGroup(jsonObject, "trackApi");
                if (trackApi != null) {
                    timeouts.trackApi = ImpressionData.fromJson(trackApi);
                }

                JSONObject otherApi = optGroup(jsonObject, "otherApi");
                if (otherApi != null) {
                    timeouts.otherApi = ImpressionData.fromJson(otherApi);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toModel, e = ", e));
            }

        }
        return timeouts;
    }

    /**
     * optJSONObject covers a nested object; otherwise the value is taken as text and parsed.
     * Example: {"adApi":"{...}"} from toJsonString parses the string, while {"adApi":5} gives the
     * text "5", which fails to parse and returns null.
     */
    private static JSONObject optGroup(JSONObject json, String key) {
        JSONObject group = json.optJSONObject(key);
        if (group == null) {
            // The null fallback makes a missing key come back as null, which isEmpty treats like
            // an empty string.
            String text = json.optString(key, null);
            if (!TextUtils.isEmpty(text)) {
                try {
                    group = new JSONObject(text);
                } catch (Exception e) {
                    group = null;
                }
            }
        }
        return group;
    }
}
