/*
 * Reads one typed setting, choosing where it is stored from the runtime class of the default
 * value. Boxed primitives and strings come from SharedPreferences, and other types come from the
 * PrefStore cached map. getValue, get and read all return readValue's result cast to T. hasValue
 * checks the key only in the preferences file. Nothing here writes values, and reads fall back to
 * the default when the preferences object is null.
 */
package com.vallania.sdk.base.common.prefs;

import android.content.SharedPreferences;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A typed settings entry. Boolean, Integer, Float, Long, Double and String values live in the
 * "vallania_sdk_default" shared preferences, and any other type lives only in an in-memory map.
 */
public final class PrefProperty<T> {
    public final String key;
    public final Object defaultValue;
    public final Class valueType;

    public PrefProperty(String key, Object defaultValue) {
        // The value type is taken from the default, so a null default throws NullPointerException
        // here.
        this.valueType = defaultValue.getClass();
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * The cast is unchecked: if T does not match the returned object, the ClassCastException
     * happens at the caller, not here.
     */
    @SuppressWarnings("unchecked")
    public final T getValue() { return (T) readValue(); }

    public final T get() { return getValue(); }

    public final T read() { return getValue(); }

    public final boolean hasValue() { return contains(); }

    final Object readValue() {
        ConcurrentHashMap<String, Map<String, Object>> cachedMaps = PrefStore.cachedMaps;
        try {
            if (valueType == Boolean.class) {
                SharedPreferences preferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                return preferences == null ? (Boolean) defaultValue : preferences.getBoolean(key, (Boolean) defaultValue);
            } else if (valueType == Integer.class || valueType == Short.class) {
                SharedPreferences preferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                int intDefault = ((Number) defaultValue).intValue();
                return preferences == null ? intDefault : preferences.getInt(key, intDefault);
            } else if (valueType == Float.class) {
                SharedPreferences preferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                return preferences == null ? (Float) defaultValue : preferences.getFloat(key, (Float) defaultValue);
            } else if (valueType == Long.class) {
                SharedPreferences preferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                return preferences == null ? (Long) defaultValue : preferences.getLong(key, (Long) defaultValue);
            }else if (valueType == Double.class) {
                // Doubles are stored as strings, and the default is passed in string form. A
                // stored value that does not parse, or a non-string entry, leaves the default in
                // place.
                double doubleValue = (Double) defaultValue;
                // 读取或解析失败时返回默认值
                try {
                    SharedPreferences preferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                    if (preferences != null) {
                        doubleValue = Double.parseDouble(preferences.getString(key, String.valueOf(doubleValue)));
                    }
                } catch (Exception ignored) {
                }
                return doubleValue;
            } else if (valueType == String.class) {
                SharedPreferences preferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                return preferences == null ? (String) defaultValue : preferences.getString(key, (String) defaultValue);
            }  else {
                // Types with no preferences getter are read from the cached map. If get fails, the
                // entry is removed and the default is returned.
                Map cachedMap = PrefStore.getCachedMap();
                if (cachedMap != null && cachedMap.containsKey(key)){
                    try {
                        return cachedMap.get(key);
                    }catch (Exception e){
                        cachedMap.remove(key);
                    }
                }
                return defaultValue;
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.concat("    >> [PreferencePropertyCache] getValue Failed: ", e));
            // Any other failure is logged and returns null rather than the default. One example is
            // a stored value of another type that makes the getter throw ClassCastException.
            return null;
        }
    }



    /**
     * Only the preferences file is checked, so in-memory types report false unless the same key
     * also exists there. Errors are logged and return false.
     */
    public final boolean contains() {
        try {
            SharedPreferences preferences = PrefStore.getSharedPreferences("vallania_sdk_default");
            return preferences == null ? false : preferences.contains(key);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.concat("    >> [PreferencePropertyCache] contains Failed: ", e));
            return false;
        }
    }
}
