/*
 * Describes one SharedPreferences key with a default whose runtime class fixes how the value is
 * read. getValue dispatches on that class to the matching getter in PrefsWriter's default
 * preferences file. Doubles are stored as text, and any other type is served from PrefsWriter's
 * in-memory map. PrefsWriter.setValue uses the same class dispatch to write.
 */
package com.vallania.sdk.base.common.prefs;

import android.content.SharedPreferences;

import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;

public final class PrefsEntry {

    public final String key;
    public final Object defaultValue;
    public final Class valueType;

    /**
     * valueType is taken from defaultValue.getClass(), so a null default throws here; 0 gives
     * Integer, 0L gives Long and "" gives String.
     */
    public PrefsEntry(String keyRouting, Object defaultValue) {
        Class valueType = defaultValue.getClass();
        this.key = keyRouting;
        this.defaultValue = defaultValue;
        this.valueType = valueType;
    }

    /**
     * Returns the stored value, or the default when no Context is available or the key is absent.
     * It returns null only when an exception reaches the outer catch.
     */
    public final Object getValue() {
        try {
            if (valueType == Boolean.class) {
                SharedPreferences sharedPreferences = PrefsWriter.getSharedPreferences(PrefsWriter.DEFAULT_PREF_NAME);
                boolean value = (Boolean) defaultValue;
                if (sharedPreferences != null) {
                    value = sharedPreferences.getBoolean(key, value);
                }
                return value;
            } else if (valueType == Integer.class || valueType == Short.class) {
                int value = ((Number) defaultValue).intValue();
                SharedPreferences sharedPreferences = PrefsWriter.getSharedPreferences(PrefsWriter.DEFAULT_PREF_NAME);
                if (sharedPreferences != null) {
                    value = sharedPreferences.getInt(key, value);
                }
                return value;
            } else if (valueType == Float.class) {
                float value = (Float) defaultValue;
                SharedPreferences sharedPreferences = PrefsWriter.getSharedPreferences(PrefsWriter.DEFAULT_PREF_NAME);
                if (sharedPreferences != null) {
                    value = sharedPreferences.getFloat(key, value);
                }
                return value;
            } else if (valueType == Long.class) {
                long value = (Long) defaultValue;
                SharedPreferences sharedPreferences = PrefsWriter.getSharedPreferences(PrefsWriter.DEFAULT_PREF_NAME);
                if (sharedPreferences != null) {
                    value = sharedPreferences.getLong(key, value);
                }
                return value;
            } else if (valueType == Double.class) {
                // Doubles are stored as strings
                double defaultDouble;
                try {
                    // With no Context, getSharedPreferences returns null and this call throws.
                    // That, or text that does not parse, falls back to the default.
                    defaultDouble = Double.parseDouble(PrefsWriter.getSharedPreferences(PrefsWriter.DEFAULT_PREF_NAME).getString(key, String.valueOf(defaultValue)));
                } catch (Exception ignored) {
                    defaultDouble = (double) defaultValue;
                }
                return defaultDouble;
            } else if (valueType == String.class) {
                String value = (String) defaultValue;
                SharedPreferences sharedPreferences = PrefsWriter.getSharedPreferences(PrefsWriter.DEFAULT_PREF_NAME);
                if (sharedPreferences == null) {
                    return value;
                }
                return sharedPreferences.getString(key, value);
            }
            // Other types live only in the in-memory cache
            Map cacheMap = PrefsWriter.getCachedMap();
            if (cacheMap != null) {
                try {
                    // If the lookup throws, the key is removed from the map and the default is
                    // returned.
                    if (cacheMap.containsKey(key)) {
                        return cacheMap.get(key);
                    }
                } catch (Exception e) {
                    cacheMap.remove(key);
                }
            }
            return defaultValue;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [PreferencePropertyCache] getValue Failed: ", e));
        }
        return null;
    }
}
