/*
 * Converts between org.json values and bean fields for the video beans. String arrays and the
 * VideoEventType tracker map are converted both ways. The map is written under enum names that the
 * reader resolves again, so after a round trip a null tracker array comes back as an empty one.
 * readValue turns one streamed JsonReader value into org.json objects, recursing into nested
 * objects and arrays.
 */
package com.vallania.sdk.base.network.bean;

import android.util.JsonReader;
import android.util.JsonToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON helpers shared by the video beans: string arrays, the event tracker map, and reading a
 * streamed object into a JSONObject.
 */
final class BeanJson {
    private BeanJson() {
    }

    /** Null for an absent array; non-string items are kept as their text. */
    static String[] toStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    /**
     * A null input gives an empty array, not null as toStringArray does.
     */
    static JSONArray toJsonArray(String[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values) {
                array.put(value);
            }
        }
        return array;
    }

    /** Unknown event names are skipped. */
    static Map<VideoEventType, String[]> toTrackEvent(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map<VideoEventType, String[]> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // valueOf matches only the exact constant name, case included, and throws
                // IllegalArgumentException for any other key. A key whose value is not an array
                // still gets an entry, holding a null array.
                map.put(VideoEventType.valueOf(key), toStringArray(json.optJSONArray(key)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return map;
    }

    static JSONObject toJson(Map<VideoEventType, String[]> trackEvent) throws JSONException {
        JSONObject json = new JSONObject();
        if (trackEvent != null) {
            for (Map.Entry<VideoEventType, String[]> entry : trackEvent.entrySet()) {
                json.put(entry.getKey().name(), toJsonArray(entry.getValue()));
            }
        }
        return json;
    }

    static Object readValue(JsonReader reader) throws IOException, JSONException {
        JsonToken token = reader.peek();
        switch (token) {
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    object.put(name, readValue(reader));
                }
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.put(readValue(reader));
                }
                reader.endArray();
                return array;
            case BOOLEAN:
                return reader.nextBoolean();
            case NUMBER:
                // Numbers are read as text so integers keep full precision: "42" becomes Long 42,
                // while "1.5", "1e3" or a value past the long range fails parseLong and becomes a
                // Double.
                String number = reader.nextString();
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException e) {
                    return Double.parseDouble(number);
                }
            case NULL:
                reader.nextNull();
                // JSONObject.NULL is returned rather than null because put with a null value would
                // drop the key instead of keeping a JSON null.
                return JSONObject.NULL;
            default:
                return reader.nextString();
        }
    }
}
