/*
 * Keeps four timeout settings, each an ImpressionData, and converts them to and from JSON text. A
 * new instance starts from two shared presets. fromJsonString lays over them whichever of the four
 * keys hold usable JSON. toJsonString writes each setting back as a JSON string under the same
 * key, which is why reading accepts either an object or a string. Neither method throws: failures
 * are logged and the presets or partial output are returned.
 */
package com.vallania.sdk.base.common.setting.model.config;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.volley.ImpressionData;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiTimeoutConfig {
    public static final ImpressionData DEFAULT_TIMEOUT = new ImpressionData(
            30_000L, 30_000L, 30_000L);

    /**
     * Differs from DEFAULT_TIMEOUT only in its second value, 60_000 instead of 30_000, and is the
     * preset for fileDownload alone.
     */
    public static final ImpressionData FILE_DOWNLOAD_TIMEOUT = new ImpressionData(
            30_000L, 60_000L, 30_000L);

    public ImpressionData adApi;
    public ImpressionData metricsApi;
    public ImpressionData fileDownload;
    public ImpressionData otherApi;

    /**
     * Every field starts as a shared static instance, and fromJsonString replaces a field only
     * when its key holds a JSON object or a string of one, so absent keys keep these presets.
     */
    public ApiTimeoutConfig() {
        adApi = DEFAULT_TIMEOUT;
        metricsApi = DEFAULT_TIMEOUT;
        fileDownload = FILE_DOWNLOAD_TIMEOUT;
        otherApi = DEFAULT_TIMEOUT;
    }

    /**
     * A null or empty string skips parsing. Keys are handled in order inside one try. If
     * ImpressionData.fromJson throws on metricsApi, for example, adApi keeps its parsed value
     * while metricsApi, fileDownload and otherApi keep their presets. Malformed top-level text
     * leaves all four at their presets.
     */
    public static ApiTimeoutConfig fromJsonString(final String json) {
        final ApiTimeoutConfig config = new ApiTimeoutConfig();
        if (TextUtils.isEmpty(json)) {
            return config;
        }
        try {
            final JSONObject jsonObject = new JSONObject(json);
            final JSONObject adApiJson = optObject(jsonObject, "adApi");
            if (adApiJson != null) {
                config.adApi = ImpressionData.fromJson(adApiJson);
            }
            final JSONObject metricsApiJson = optObject(jsonObject, "metricsApi");
            if (metricsApiJson != null) {
                config.metricsApi = ImpressionData.fromJson(metricsApiJson);
            }
            final JSONObject fileDownloadJson = optObject(jsonObject, "fileDownload");
            if (fileDownloadJson != null) {
                config.fileDownload = ImpressionData.fromJson(fileDownloadJson);
            }
            final JSONObject otherApiJson = optObject(jsonObject, "otherApi");
            if (otherApiJson != null) {
                config.otherApi = ImpressionData.fromJson(otherApiJson);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("toModel, e = ", e));
        }
        return config;
    }

    /**
     * Returns the key's value when it is already a JSON object. Otherwise it reads the value as
     * text and parses that, which is the form toJsonString writes, so {"adApi":"{...}"} and
     * {"adApi":{...}} both work. A missing key, empty text or text that does not parse as an
     * object gives null, and the caller then keeps the preset.
     */
    private static JSONObject optObject(final JSONObject json, final String key) {
        final JSONObject object = json.optJSONObject(key);
        if (object != null) {
            return object;
        }
        final String text = json.optString(key, null);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Each value goes in as a string, not a nested object, so the output looks like
     * {"adApi":"{...}",...}. A null config throws at the first field read inside the try, which is
     * logged and yields "{}".
     */
    public static String toJsonString(final ApiTimeoutConfig config){
        final JSONObject json = new JSONObject();
        try {
            final String adApiTimeoutString = ImpressionData.toJsonString(config.adApi);
            if (adApiTimeoutString != null){
                json.put("adApi", adApiTimeoutString);
            }
            final String metricsApiTimeoutString = ImpressionData.toJsonString(config.metricsApi);
            if (metricsApiTimeoutString != null){
                json.put("metricsApi", metricsApiTimeoutString);
            }
            final String fileDownloadString = ImpressionData.toJsonString(config.fileDownload);
            if (fileDownloadString != null){
                json.put("fileDownload", fileDownloadString);
            }
            final String otherApiTimeoutString = ImpressionData.toJsonString(config.otherApi);
            if (otherApiTimeoutString != null){
                json.put("otherApi", otherApiTimeoutString);
            }

        } catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [ApiTimeOutConfig] toJsonString Failed: ", e));
        }
        return json.toString();
    }
}
