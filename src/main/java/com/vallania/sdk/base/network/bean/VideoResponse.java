/*
 * Builds a VideoResponse from a JSON string, an org.json object or a streaming JsonReader, and
 * turns one back into a JSONObject. The string and reader paths both end in
 * toVideoResponse(JSONObject), which fills every field through opt lookups, so absent keys give
 * defaults instead of exceptions. Fields are set only by that factory, and the getters return the
 * arrays and map as held. Failures are logged and give null, except on the reader path, where JSON
 * errors become IOException.
 */
package com.vallania.sdk.base.network.bean;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * The video part of an ad answer ("video_response"): size, click-through, trackers by event,
 * companions (end cards) and AdChoices icons. Read from an org.json object or a streaming
 * JsonReader, and written back under the same keys.
 */
public class VideoResponse {
    /**
     * Pixels; 0 when the key is absent or its value is not a number.
     */
    private int width;
    private int height;
    /**
     * An empty string when the key is absent, because optString falls back to one.
     */
    private String clickThroughUrl;
    private String clickInlineInstallUrl;
    private String[] impTrackers;
    private String[] clickTrackers;
    private String[] error;
    /**
     * Tracker URLs keyed by the event they fire on.
     */
    private Map<VideoEventType, String[]> trackEvent;
    /**
     * Sized to the JSON array; an item that is not an object reaches Companion.fromJson as null,
     * since optJSONObject returns null for it.
     */
    private Companion[] companions;
    private Icon[] icons;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public String getClickInlineInstallUrl() {
        return clickInlineInstallUrl;
    }

    public String[] getImpTrackers() {
        return impTrackers;
    }

    public String[] getClickTrackers() {
        return clickTrackers;
    }

    public String[] getError() {
        return error;
    }

    public Map<VideoEventType, String[]> getTrackEvent() {
        return trackEvent;
    }

    public Companion[] getCompanions() {
        return companions;
    }

    /**
     * The default companion: the first one, or null without companions.
     */
    public Companion getCompanion() {
        // The length check means an empty array gives null instead of an index error.
        return companions != null && companions.length > 0 ? companions[0] : null;
    }

    public Icon[] getIcon() {
        return icons;
    }

    /** Null, empty or malformed text gives null and a log entry instead of an exception. */
    public static VideoResponse toVideoResponse(String data) {
        if (TextUtils.isEmpty(data)) return null;
        try {
            return toVideoResponse(new JSONObject(data));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "toVideoResponse, e = " + e);
            return null;
        }
    }

    public static VideoResponse toVideoResponse(JSONObject json) {
        if (json == null) return null;
        try {
            // The opt calls do not throw on missing or mistyped keys, so this catch only sees
            // exceptions from the helper and element factories, and any of them discards the whole
            // response.
            VideoResponse response = new VideoResponse();
            response.width = json.optInt("width", 0);
            response.height = json.optInt("height", 0);
            response.clickThroughUrl = json.optString("click_through_url");
            response.clickInlineInstallUrl = json.optString("click_inline_install_url");
            response.impTrackers = BeanJson.toStringArray(json.optJSONArray("imp_trackers"));
            response.clickTrackers = BeanJson.toStringArray(json.optJSONArray("click_trackers"));
            response.error = BeanJson.toStringArray(json.optJSONArray("error"));
            response.trackEvent = BeanJson.toTrackEvent(json.optJSONObject("track_event"));
            JSONArray companionArray = json.optJSONArray("companions");
            if (companionArray != null) {
                // The array keeps the JSON length, so element i matches item i of "companions".
                response.companions = new Companion[companionArray.length()];
                for (int i = 0; i < companionArray.length(); i++) {
                    response.companions[i] = Companion.fromJson(companionArray.optJSONObject(i));
                }
            }
            JSONArray iconArray = json.optJSONArray("icons");
            if (iconArray != null) {
                response.icons = new Icon[iconArray.length()];
                for (int i = 0; i < iconArray.length(); i++) {
                    response.icons[i] = Icon.fromJson(iconArray.optJSONObject(i));
                }
            }
            return response;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "toVideoResponse, e = " + e);
            return null;
        }
    }

    /**
     * A JSON null is consumed and gives null, leaving the reader just past the value.
     */
    public static VideoResponse fromReader(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        try {
            // Any value other than a JSONObject, for example an array or a string, gives null.
            Object value = BeanJson.readValue(reader);
            return value instanceof JSONObject ? toVideoResponse((JSONObject) value) : null;
        } catch (org.json.JSONException e) {
            // The method declares only IOException, so the JSON error is wrapped as its cause.
            throw new IOException(e);
        }
    }

    /** Writes the same keys that toVideoResponse reads; null on failure. */
    public static JSONObject toJsonObject(VideoResponse response) {
        if (response == null) return null;
        try {
            JSONObject json = new JSONObject();
            json.put("width", response.width);
            json.put("height", response.height);
            // org.json drops the mapping when the value is null, so a null URL writes no key and
            // is read back as an empty string.
            json.put("click_through_url", response.clickThroughUrl);
            json.put("click_inline_install_url", response.clickInlineInstallUrl);
            // Null arrays write no key at all rather than an empty array.
            if (response.impTrackers != null) json.put("imp_trackers", BeanJson.toJsonArray(response.impTrackers));
            if (response.clickTrackers != null) json.put("click_trackers", BeanJson.toJsonArray(response.clickTrackers));
            if (response.error != null) json.put("error", BeanJson.toJsonArray(response.error));
            if (response.trackEvent != null) json.put("track_event", BeanJson.toJson(response.trackEvent));
            if (response.companions != null) {
                JSONArray array = new JSONArray();
                for (Companion companion : response.companions) {
                    // Null entries stay in place as JSON null, so indexes line up when the array
                    // is read again.
                    array.put(companion == null ? JSONObject.NULL : Companion.toJsonObject(companion));
                }
                json.put("companions", array);
            }
            if (response.icons != null) {
                JSONArray array = new JSONArray();
                for (Icon icon : response.icons) {
                    array.put(icon == null ? JSONObject.NULL : Icon.toJsonObject(icon));
                }
                json.put("icons", array);
            }
            return json;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoResponse toJsonObject, e = " + e);
            return null;
        }
    }
}
