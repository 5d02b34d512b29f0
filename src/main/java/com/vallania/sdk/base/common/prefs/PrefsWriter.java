/*
 * Writes PrefsEntry values to the private "vallania_sdk_default" SharedPreferences file, choosing
 * the typed putter from the entry's valueType, and keeps an in-memory map for other types.
 * getSharedPreferences resolves the file through ContextHolder and returns null when no Context is
 * set, which makes writes no-ops. getCachedMap lazily creates the single map that
 * PrefsEntry.getValue also reads.
 */
package com.vallania.sdk.base.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PrefsWriter {

    public static final String DEFAULT_PREF_NAME = "vallania_sdk_default";

    /**
     * Maps a name to its in-memory map; getCachedMap only uses DEFAULT_PREF_NAME, so this holds at
     * most one entry.
     */
    public static final ConcurrentHashMap cacheMaps = new ConcurrentHashMap();

    /**
     * Dispatches on property.valueType, not on value's class, so value must match the entry's
     * default type or the cast throws and the write is logged and dropped. A null value deletes
     * the key from both the cache map and the file. apply() updates the in-memory preferences at
     * once and saves to disk in the background.
     */
    public static void setValue(PrefsEntry property, Object value) {

        if (property == null) {
            return;
        }

        try {
            if (value != null) {
                if (property.valueType == Boolean.class) {
                    SharedPreferences sharedPreferences = getSharedPreferences(DEFAULT_PREF_NAME);
                    if (sharedPreferences != null) {
                        sharedPreferences.edit().putBoolean(property.key, (Boolean) value).apply();
                    }
                } else if (property.valueType == Integer.class) {
                    SharedPreferences sharedPreferences = getSharedPreferences(DEFAULT_PREF_NAME);
                    if (sharedPreferences != null) {
                        sharedPreferences.edit().putInt(property.key, (Integer) value).apply();
                    }
                } else if (property.valueType == Float.class) {
                    SharedPreferences sharedPreferences = getSharedPreferences(DEFAULT_PREF_NAME);
                    if (sharedPreferences != null) {
                        sharedPreferences.edit().putFloat(property.key, (Float) value).apply();
                    }
                } else if (property.valueType == Long.class) {
                    SharedPreferences sharedPreferences = getSharedPreferences(DEFAULT_PREF_NAME);
                    if (sharedPreferences != null) {
                        sharedPreferences.edit().putLong(property.key, (Long) value).apply();
                    }
                } else if (property.valueType == Double.class) {
                    SharedPreferences sharedPreferences = getSharedPreferences(DEFAULT_PREF_NAME);
                    if (sharedPreferences != null) {
                        // SharedPreferences has no double type, so the value goes in as text;
                        // PrefsEntry.getValue parses it back.
                        sharedPreferences.edit().putString(property.key, String.valueOf((double) value)).apply();
                    }
                } else if (property.valueType == String.class) {
                    SharedPreferences sharedPreferences = getSharedPreferences(DEFAULT_PREF_NAME);
                    if (sharedPreferences != null) {
                        sharedPreferences.edit().putString(property.key, (String) value).apply();
                    }
                } else {
                    Map cacheMap = getCachedMap();
                    if (cacheMap != null) {
                        cacheMap.put(property.key, value);
                    }
                }
            } else {
                Map cacheMap = getCachedMap();
                if (cacheMap != null) {
                    cacheMap.remove(property.key);
                }
                SharedPreferences sharedPreferences = getSharedPreferences(DEFAULT_PREF_NAME);
                if (sharedPreferences != null) {
                    sharedPreferences.edit().remove(property.key).apply();
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [PreferencePropertyCache] setValue Failed: ", e));
        }

    }

    public static SharedPreferences getSharedPreferences(String preferenceName) {
        Context context = ContextHolder.getInstance().getContext();
        // MODE_PRIVATE limits the file to this app.
        return (context == null ? null : context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE));
    }

    /**
     * Double-checked creation: the unlocked read serves the common case, and the second read under
     * the lock stops two threads from installing different maps.
     */
    public static Map getCachedMap() {
        String className = DEFAULT_PREF_NAME;
        try {
            Map targetMap = (Map) cacheMaps.get(className);
            if (targetMap != null)
                return targetMap;
            synchronized (cacheMaps) {
                if ((targetMap = (Map) cacheMaps.get(className)) == null) {
                    targetMap = new ConcurrentHashMap();
                    cacheMaps.put(className, targetMap);
                }
                return targetMap;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [PreferencePropertyCache] getCachedMapWithSpName Failed: ", e));
        }
        return null;
    }

    /** writes a key of PrefKeys, through PrefStore */
    public static void write(PrefProperty property, Object value) { PrefStore.setValue(property, value); }
}
