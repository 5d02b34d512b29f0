/*
 * Stores PrefProperty values. setValue picks a store from the property's valueType: Boolean,
 * Integer, Float, Long, Double and String are written to the "vallania_sdk_default" preferences
 * with apply(), and any other class goes into the map that getCachedMap lazily creates. A null
 * value clears the key from both stores. getSharedPreferences depends on AppContextHolder having a
 * context, and every write path checks for its null result. Failures are logged and swallowed, so
 * callers never see an exception.
 */
package com.vallania.sdk.base.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Write side of PrefProperty. Every typed value goes to the "vallania_sdk_default" file, and other
 * types go to one in-memory map.
 */
public abstract class PrefStore {

    /**
     * Keyed by preference file name. getCachedMap only ever uses "vallania_sdk_default", so this
     * holds at most one entry. It is public, so PrefProperty reaches the same instance.
     */
    public static final ConcurrentHashMap<String, Map<String, Object>> cachedMaps = new ConcurrentHashMap<>();


    /**
     * A null value deletes the key from both the in-memory map and the preferences. With no
     * context, writes are skipped without any error.
     */
    public static void setValue(PrefProperty property, Object value) {
        // A null property is ignored without logging.
        if (property == null) {
            return;
        }
        try {
            // The value's class must match valueType. For example, a Long passed for an Integer
            // property fails the cast, the outer catch logs it, and nothing is written.
            if (value != null) {
                if (property.valueType == Boolean.class) {
                    SharedPreferences sharedPreferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                    // apply() updates the in-memory copy at once and writes to disk in the
                    // background, so a following read in this process already sees the new value.
                    if (sharedPreferences != null)
                        sharedPreferences.edit().putBoolean(property.key, (Boolean) value).apply();
                } else if (property.valueType == Integer.class) {
                    SharedPreferences sharedPreferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                    if (sharedPreferences != null)
                        sharedPreferences.edit().putInt(property.key, (Integer) value).apply();
                } else if (property.valueType == Float.class) {
                    SharedPreferences sharedPreferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                    if (sharedPreferences != null)
                        sharedPreferences.edit().putFloat(property.key, (Float) value).apply();
                } else if (property.valueType == Long.class) {
                    SharedPreferences sharedPreferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                    if (sharedPreferences != null)
                        sharedPreferences.edit().putLong(property.key, (Long) value).apply();
                }else if (property.valueType == Double.class) {
                    SharedPreferences sharedPreferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                    // Written as text to match the parsing in PrefProperty.getValue, e.g. 1.5 is
                    // stored as "1.5".
                    if (sharedPreferences != null) sharedPreferences.edit().putString(property.key, String.valueOf((Double) value)).apply();
                } else if (property.valueType == String.class) {
                    SharedPreferences sharedPreferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                    if (sharedPreferences != null)
                        sharedPreferences.edit().putString(property.key, (String) value).apply();
                } else {
                    // Any class not matched above, such as a List, is stored as the given object
                    // reference. Such a value is lost when the process ends.
                    Map map = PrefStore.getCachedMap();
                    // getCachedMap returns null only after it has caught and logged an exception,
                    // and in that case the write is dropped.
                    if (map == null) {
                        return;
                    }
                    map.put(property.key, value);
                }
            } else {
                // Both stores are cleared so that no stale value remains in either. Removing a key
                // that is absent changes nothing.
                Map map = PrefStore.getCachedMap();
                if (map != null) {
                    map.remove(property.key);
                }
                SharedPreferences sharedPreferences = PrefStore.getSharedPreferences("vallania_sdk_default");
                if (sharedPreferences != null) sharedPreferences.edit().remove(property.key).apply();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.concat("    >> [PreferencePropertyCache] setValue Failed: ", e));
        }
    }


    /**
     * Returns null until AppContextHolder has a context, for example before the SDK is
     * initialized.
     */
    public static SharedPreferences getSharedPreferences(String str) {
        Context context = AppContextHolder.getInstance().getContext();
        if (context == null) {
            return null;
        }
        // Mode 0 is MODE_PRIVATE, so the file is readable only by this app.
        return context.getSharedPreferences(str, 0);
    }


    /**
     * Creates the single shared map on first use. The second lookup inside the lock stops two
     * threads from each installing their own map.
     */
    public static Map getCachedMap() {
        String str = "vallania_sdk_default";
        try {
            // Once the map exists, this lock-free read returns it without entering the
            // synchronized block.
            Map map = cachedMaps.get(str);
            if (map != null) {
                return map;
            }
            // Only the first creation needs the lock. Any threads that race here all receive the
            // map that was put first.
            synchronized (cachedMaps) {
                Map cachedMap = cachedMaps.get(str);
                if (cachedMap == null) {
                    Map<String, Object> newMap = new ConcurrentHashMap<>();
                    cachedMaps.put(str, newMap);
                    return newMap;
                }
                return cachedMap;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.concat("    >> [PreferencePropertyCache] getCachedMapWithSpName Failed: ", e));
            // Returning null tells setValue to skip the write and PrefProperty to fall back to the
            // default.
            return null;
        }
    }

    // the same write under the names other callers use
    public static void set(PrefProperty property, Object value) { setValue(property, value); }

    public static void save(PrefProperty property, Object value) { setValue(property, value); }

    public static void put(PrefProperty property, Object value) { setValue(property, value); }

    public static void putValue(PrefProperty property, Object value) { setValue(property, value); }

    public static void write(PrefProperty property, Object value) { setValue(property, value); }
}
