/*
 * Parses a hybrid template (definition id, HTML package address, "v_z", raw data map, resource
 * list and a nested config) from a JSON string, a JSONObject or a streaming JsonReader, and writes
 * it back as JSON. Every parse entry point returns null instead of throwing for bad content, while
 * each field falls back to its own default. Input is read leniently: numbers may arrive as
 * strings, the config may be an object or a string holding one, and res_list may be an array or a
 * string holding one. parseConfig is shared by the JSONObject and reader paths, so both fill
 * config the same way.
 */
package com.vallania.sdk.base.network.bean;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HybridTemplate {

    public static final int DEFAULT_DEF_TEMPLATE_ID = 1200;    // 兜底微模板id
    public static final int DEFAULT_VIDEO_EVENT_BACKFILL_DELAY_MS = 300;// 视频事件补发延迟（毫秒）

    /**
     * Starts at the fallback id, so a template built without parsing already has a usable
     * definition id.
     */
    public int defId = DEFAULT_DEF_TEMPLATE_ID;
    public String htmlZipUrl;
    /**
     * Read from "v_z", defaulting to 0 when missing or unreadable.
     */
    public int vZ;
    /**
     * Kept as the raw text of "data_map" and written back unchanged.
     */
    public String dataMap = "";
    /**
     * Never null: both parse paths assign a fresh list, empty when the key is missing or
     * unreadable.
     */
    @NonNull public List<String> resList = new ArrayList<>();
    @NonNull public HybridConfig config = new HybridConfig();

    /**
     * A null or empty string and malformed JSON both yield null, so callers only need a null
     * check.
     */
    @Nullable
    public static HybridTemplate toHybridTemplate(@Nullable String templateString) {
        if (TextUtils.isEmpty(templateString)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(templateString);
            return toHybridTemplate(jsonObject);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each field has its own fallback, so a missing key never fails the parse: html and data_map
     * become "", v_z becomes 0 and def_id becomes 1200.
     */
    @Nullable
    public static HybridTemplate toHybridTemplate(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        try {
            HybridTemplate template = new HybridTemplate();
            // "def_id": 模板ID
            template.defId = parseJsonInt(jsonObject, "def_id", DEFAULT_DEF_TEMPLATE_ID);
            // "html": html地址
            template.htmlZipUrl = jsonObject.optString("html", "");
            template.vZ = parseJsonInt(jsonObject, "v_z", 0);
            template.dataMap = jsonObject.optString("data_map", "");
            template.resList = parseStringList(jsonObject.optJSONArray("res_list"));
            // opt plus asJsonObject accepts either a nested object or a string holding one, and
            // anything else gives a default config.
            template.config = parseConfig(asJsonObject(jsonObject.opt("config")));
            return template;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A JSON null is consumed and returns null, leaving the reader past the value; an IOException
     * from that first peek still propagates.
     */
    @Nullable
    public static HybridTemplate fromReader(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        try {
            HybridTemplate template = new HybridTemplate();
            reader.beginObject();
            while (reader.hasNext()) {
                // Unknown keys are skipped; if a key repeats, its last value wins.
                switch (reader.nextName()) {
                    case "def_id" -> template.defId = readInt(reader, DEFAULT_DEF_TEMPLATE_ID);
                    case "html" -> template.htmlZipUrl = readString(reader, "");
                    case "v_z" -> template.vZ = readInt(reader, 0);
                    case "data_map" -> template.dataMap = readString(reader, "");
                    case "res_list" -> template.resList = readStringArray(reader);
                    case "config" -> template.config = parseConfig(readJsonObjectOrString(reader));
                    default -> reader.skipValue();
                }
            }
            reader.endObject();
            return template;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null input gives a fresh HybridConfig; otherwise each key overwrites only its own field.
     * Example: {"nav_btn_delay":"3"} sets navBtnDelaySec to 3 and keeps every other field at its
     * initial value.
     */
    @NonNull
    private static HybridConfig parseConfig(@Nullable JSONObject configJson) {
        HybridConfig config = new HybridConfig();
        if (configJson == null) {
            return config;
        }
        // Unlike the other keys, a missing or unreadable heartbeat_interval sets 1 rather than
        // keeping the field's initial value.
        config.heartbeatInterval = parseJsonInt(configJson, "heartbeat_interval", 1);
        config.heartbeatMissThreshold = parseJsonInt(configJson, "heartbeat_miss_threshold", config.heartbeatMissThreshold);
        config.videoProgressIntervalSec = parseJsonInt(configJson, "v_pro_interval", config.videoProgressIntervalSec);
        config.navBtnEnable = parseJsonInt(configJson, "nav_btn_enable", config.navBtnEnable);
        config.navBtnDelaySec = parseJsonInt(configJson, "nav_btn_delay", config.navBtnDelaySec);
        // optString turns a non-string value into its text, and a missing key keeps the current
        // text.
        config.navBtnTxt = configJson.optString("nav_btn_txt", config.navBtnTxt);
        config.webViewLoadTimeoutSec = parseJsonInt(configJson, "webview_load_timeout", config.webViewLoadTimeoutSec);
        config.videoEventBackfill = parseJsonInt(configJson, "video_event_backfill", config.videoEventBackfill);
        config.videoEventBackfillDelayMs = parseJsonInt(configJson, "video_event_backfill_delay", config.videoEventBackfillDelayMs);
        config.seekOmClose = parseJsonInt(configJson, "seek_om_close", config.seekOmClose);
        config.enableNativeVideo = parseJsonInt(configJson, "enable_native_video", config.enableNativeVideo);
        config.enableNativeRewardTime = parseJsonInt(configJson, "enable_native_rewardtime", config.enableNativeRewardTime);
        config.videoAutoPlay = parseJsonInt(configJson, "video_autoplay", config.videoAutoPlay);
        config.webViewDisplayType = parseJsonInt(configJson, "webview_display_type", config.webViewDisplayType);
        return config;
    }

    /**
     * Accepts a JSONObject, or a string that still parses as one after trimming. Example: "
     * {\"a\":1} " gives {"a":1}. JSON null, other types, blank text and malformed text all give
     * null.
     */
    @Nullable
    private static JSONObject asJsonObject(@Nullable Object object) {
        if (object == null || object == JSONObject.NULL) {
            return null;
        }
        if (object instanceof JSONObject) {
            return (JSONObject) object;
        }
        if (!(object instanceof String)) {
            return null;
        }
        String text = ((String) object).trim();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns "" for a null template or a failed build, never null.
     */
    public static String toJsonString(@Nullable HybridTemplate template) {
        JSONObject jsonObject = toJsonObject(template);
        if (jsonObject == null) {
            return "";
        }
        return jsonObject.toString();
    }

    @Nullable
    public static JSONObject toJsonObject(@Nullable HybridTemplate template) {
        if (template == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("def_id", template.defId);
            jsonObject.put("html", template.htmlZipUrl);
            jsonObject.put("v_z", template.vZ);
            jsonObject.put("data_map", template.dataMap);
            // An empty list is left out; both parsers read a missing res_list as an empty list, so
            // a round trip keeps it empty.
            if (!template.resList.isEmpty()) {
                jsonObject.put("res_list", new JSONArray(template.resList));
            }
            jsonObject.put("config", configToJson(template.config));
            return jsonObject;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the same keys parseConfig reads, so a config survives a round trip.
     */
    private static JSONObject configToJson(@NonNull HybridConfig config) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("heartbeat_interval", config.heartbeatInterval);
        jsonObject.put("heartbeat_miss_threshold", config.heartbeatMissThreshold);
        jsonObject.put("v_pro_interval", config.videoProgressIntervalSec);
        jsonObject.put("nav_btn_enable", config.navBtnEnable);
        jsonObject.put("nav_btn_delay", config.navBtnDelaySec);
        // Empty text is left out, so reading back keeps the config's initial button text.
        if (!TextUtils.isEmpty(config.navBtnTxt)) {
            jsonObject.put("nav_btn_txt", config.navBtnTxt);
        }
        jsonObject.put("webview_load_timeout", config.webViewLoadTimeoutSec);
        jsonObject.put("video_event_backfill", config.videoEventBackfill);
        jsonObject.put("video_event_backfill_delay", config.videoEventBackfillDelayMs);
        jsonObject.put("seek_om_close", config.seekOmClose);
        jsonObject.put("enable_native_video", config.enableNativeVideo);
        jsonObject.put("enable_native_rewardtime", config.enableNativeRewardTime);
        jsonObject.put("video_autoplay", config.videoAutoPlay);
        jsonObject.put("webview_display_type", config.webViewDisplayType);
        return jsonObject;
    }

    /**
     * Tolerates missing keys and string-encoded numbers.
     */
    private static int parseJsonInt(@NonNull JSONObject jsonObject, @NonNull String key, int defaultValue) {
        if (!jsonObject.has(key)) {
            return defaultValue;
        }
        Object value = jsonObject.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * A null array gives an empty list, and empty items are dropped. optString turns non-string
     * items into text, so [1,"a",""] gives ["1","a"].
     */
    @NonNull
    private static List<String> parseStringList(@Nullable JSONArray jsonArray) {
        List<String> result = new ArrayList<>();
        if (jsonArray == null) {
            return result;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            String item = jsonArray.optString(i, "");
            if (!TextUtils.isEmpty(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * A number token is returned as its literal text, so 12 gives "12". Null, objects, arrays and
     * booleans are consumed and give defaultValue, so the reader always ends past the value.
     */
    private static String readString(JsonReader reader, String defaultValue) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.STRING) {
            String value = reader.nextString();
            return value != null ? value : defaultValue;
        }
        if (token == JsonToken.NUMBER) {
            return reader.nextString();
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return defaultValue;
        }
        reader.skipValue();
        return defaultValue;
    }

    private static int readInt(JsonReader reader, int defaultValue) throws IOException {
        JsonToken token = reader.peek();
        // A fractional number such as 2.5 is truncated toward zero, as parseJsonInt would give 2.
        if (token == JsonToken.NUMBER) {
            String number = reader.nextString();
            try {
                // Whole numbers parse exactly; "1e3" or "2.5" fail here and go through the double
                // parse (1000 and 2).
                return (int) Long.parseLong(number);
            } catch (NumberFormatException e) {
                return (int) Double.parseDouble(number);
            }
        }
        if (token == JsonToken.STRING) {
            try {
                // The string is not trimmed, so "7" gives 7 while " 7" or "7.5" give defaultValue.
                return Integer.parseInt(reader.nextString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return defaultValue;
        }
        reader.skipValue();
        return defaultValue;
    }

    /**
     * Never returns null. JSON null gives an empty list, a string is parsed as JSON array text,
     * and any other non-array value is skipped.
     */
    @NonNull
    private static List<String> readStringArray(JsonReader reader) throws IOException {
        List<String> result = new ArrayList<>();
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return result;
        }
        if (token == JsonToken.STRING) {
            String text = reader.nextString();
            if (TextUtils.isEmpty(text)) {
                return result;
            }
            // Malformed array text is ignored and leaves the list empty, so a bad res_list string
            // never fails the whole template.
            try {
                JSONArray jsonArray = new JSONArray(text);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String item = jsonArray.optString(i, "");
                    if (!TextUtils.isEmpty(item)) {
                        result.add(item);
                    }
                }
            } catch (Exception ignored) {
            }
            return result;
        }
        if (token != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return result;
        }
        reader.beginArray();
        while (reader.hasNext()) {
            // Elements go through readString, so numbers keep their text, while nested objects,
            // arrays and nulls become "" and are dropped.
            String item = readString(reader, "");
            if (!TextUtils.isEmpty(item)) {
                result.add(item);
            }
        }
        reader.endArray();
        return result;
    }

    /**
     * The reader-side form of asJsonObject: null, non-object values and unparsable strings give
     * null, and parseConfig turns null into a default config.
     */
    @Nullable
    private static JSONObject readJsonObjectOrString(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        if (token == JsonToken.STRING) {
            return asJsonObject(reader.nextString());
        }
        if (token != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        return readJsonObject(reader);
    }

    /**
     * Recursively copies one object into a JSONObject. Numbers come from nextDouble, so 5 is
     * stored as 5.0, and parseJsonInt's intValue turns it back into 5. Arrays fall to the default
     * branch and are skipped.
     */
    private static JSONObject readJsonObject(JsonReader reader) throws IOException {
        JSONObject object = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            JsonToken token = reader.peek();
            try {
                switch (token) {
                    case STRING -> object.put(name, reader.nextString());
                    case NUMBER -> object.put(name, reader.nextDouble());
                    case BOOLEAN -> object.put(name, reader.nextBoolean());
                    case NULL -> {
                        reader.nextNull();
                        object.put(name, JSONObject.NULL);
                    }
                    case BEGIN_OBJECT -> object.put(name, readJsonObject(reader));
                    default -> reader.skipValue();
                }
            } catch (Exception e) {
            }
        }
        reader.endObject();
        return object;
    }

    /** 是否有可用 HTML */
    public boolean isValid() {
        // Empty html, which is what both parsers store when the key is missing, counts as no HTML.
        return !TextUtils.isEmpty(htmlZipUrl);
    }

    /** 兜底微模板id */
    public int getDefTemplateId() {
        // Zero or a negative id falls back, so 0 gives 1200 and 1500 stays 1500.
        return defId > 0 ? defId : DEFAULT_DEF_TEMPLATE_ID;
    }

}
