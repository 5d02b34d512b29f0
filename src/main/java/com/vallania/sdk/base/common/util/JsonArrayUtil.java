package com.vallania.sdk.base.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between JSON values and plain Java arrays, lists and maps.
 */
public abstract class JsonArrayUtil {

    /** A null array gives null; a null element gives "". */
    public static String[] toStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.isNull(i) ? "" : array.optString(i, "");
        }
        return result;
    }

    /** A null array gives an empty JSON array. */
    public static JSONArray toJsonArray(String[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values) {
                array.put(value);
            }
        }
        return array;
    }

    /** Each key of the object with its value as text; a null object gives an empty map. */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    /** Puts every entry of the map into the object; null keys are skipped. */
    public static void putData(JSONObject json, Map<String, ?> data) {
        if (json == null || data == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            try {
                json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
            } catch (Exception ignored) {
            }
        }
    }

    public static void putMap(JSONObject json, Map<String, ?> data) {
        putData(json, data);
    }

    /**
     * Turns a JSON element into a plain value: JSON null gives null, an object a map, an array a
     * list; anything else is returned as it is.
     */
    public static Object convertElement(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, convertElement(obj.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                list.add(convertElement(arr.opt(i)));
            }
            return list;
        }
        return value;
    }
}
