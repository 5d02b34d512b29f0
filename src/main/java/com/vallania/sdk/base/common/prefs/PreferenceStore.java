/*
 * Persists SDK settings in one private SharedPreferences file, and keeps values of other types in
 * a process-wide in-memory map. setValue dispatches on the property's value type to a typed
 * writer, or clears both stores when given null. The package-private getters are called by
 * PreferenceProperty.getValue and return the caller's default when no application context is
 * available. Doubles have no SharedPreferences type of their own, so they round-trip as strings.
 */
package com.vallania.sdk.base.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PreferenceStore {

    /**
     * Serves as both the SharedPreferences file name and the only key used in mapCache.
     */
    private static final String SDK_SETTINGS_SP_NAME = "vallania_sdk_default";

    /**
     * Keyed by file name. Its values last only for the life of the process and are never written
     * to disk.
     */
    public static final ConcurrentHashMap<String, ConcurrentHashMap> mapCache = new ConcurrentHashMap<>();

    public static void setValue(PreferenceProperty property, Object value) {
        String spName = SDK_SETTINGS_SP_NAME;
        if (property == null) {
            return;
        }
        try {
            // The value's class must match property.valueType. For example, passing Integer 5 for
            // the Long-typed firstLaunchTime throws ClassCastException at the cast, which is
            // logged and nothing is stored.
            if (value != null) {
                if (property.valueType == Boolean.class) {
                    setSharedPreferences(spName, property.key, (Boolean) value);
                } else if (property.valueType == Integer.class) {
                    setSharedPreferences(spName, property.key, (Integer) value);
                } else if (property.valueType == Float.class) {
                    setSharedPreferences(spName, property.key, (Float) value);
                } else if (property.valueType == Long.class) {
                    setSharedPreferences(spName, property.key, (Long) value);
                } else if (property.valueType == Double.class) {
                    setSharedPreferences(spName, property.key, (Double) value);
                } else if (property.valueType == String.class) {
                    setSharedPreferences(spName, property.key, (String) value);
                } else {
                    Map map = getCachedMap();
                    if (map != null) {
                        map.put(property.key, value);
                    }
                }

            } else {
                // A null value means delete: the key is cleared from both the map and the file, so
                // a later read returns the property's default.
                Map map = getCachedMap();
                if (map != null) {
                    map.remove(property.key);
                }
                SharedPreferences prefs = getSharedPreferences(spName);
                if (prefs != null) {
                    prefs.edit().remove(property.key).apply();
                }
            }
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PreferencePropertyCache] setValue Failed: " + ex);
            return;
        }
    }

    /**
     * Each writer returns false and drops the write when no context is available. apply() updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    private static boolean setSharedPreferences(String spName, String key, boolean defValue) {
        SharedPreferences prefs = getSharedPreferences(spName);
        if (prefs != null) {
            prefs.edit().putBoolean(key, defValue).apply();
            return true;
        }
        return false;
    }

    private static boolean setSharedPreferences(String spName, String key, int defValue) {
        SharedPreferences prefs = getSharedPreferences(spName);
        if (prefs != null) {
            prefs.edit().putInt(key, defValue).apply();
            return true;
        }
        return false;
    }

    private static boolean setSharedPreferences(String spName, String key, float defValue) {
        SharedPreferences prefs = getSharedPreferences(spName);
        if (prefs != null) {
            prefs.edit().putFloat(key, defValue).apply();
            return true;
        }
        return false;
    }

    private static boolean setSharedPreferences(String spName, String key, long defValue) {
        SharedPreferences prefs = getSharedPreferences(spName);
        if (prefs != null) {
            prefs.edit().putLong(key, defValue).apply();
            return true;
        }
        return false;
    }

    private static boolean setSharedPreferences(String spName, String key, double defValue) {
        SharedPreferences prefs = getSharedPreferences(spName);
        if (prefs != null) {
            // The double is stored via String.valueOf, so 0.25 becomes "0.25", which
            // getDoubleValue parses back.
            prefs.edit().putString(key, String.valueOf(defValue)).apply();
            return true;
        }
        return false;
    }

    private static boolean setSharedPreferences(String spName, String key, String defValue) {
        SharedPreferences prefs = getSharedPreferences(spName);
        if (prefs != null) {
            prefs.edit().putString(key, defValue).apply();
            return true;
        }
        return false;
    }

    static boolean getBooleanValue(String key, boolean defValue) {
        SharedPreferences prefs = getSharedPreferences(SDK_SETTINGS_SP_NAME);
        if (prefs != null) {
            return prefs.getBoolean(key, defValue);
        }
        return defValue;
    }

    static int getIntValue(String key, int defValue) {
        SharedPreferences prefs = getSharedPreferences(SDK_SETTINGS_SP_NAME);
        if (prefs != null) {
            return prefs.getInt(key, defValue);
        }
        return defValue;
    }

    static float getFloatValue(String key, float defValue) {
        SharedPreferences prefs = getSharedPreferences(SDK_SETTINGS_SP_NAME);
        if (prefs != null) {
            return prefs.getFloat(key, defValue);
        }
        return defValue;
    }

    static long getLongValue(String key, long defValue) {
        SharedPreferences prefs = getSharedPreferences(SDK_SETTINGS_SP_NAME);
        if (prefs != null) {
            return prefs.getLong(key, defValue);
        }
        return defValue;
    }

    // doubles are stored as strings; read failures fall back to the default
    static double getDoubleValue(String key, double defValue) {
        try {
            SharedPreferences prefs = getSharedPreferences(SDK_SETTINGS_SP_NAME);
            if (prefs != null) {
                // A non-numeric stored string, or a value saved under another type, makes this
                // throw and leaves defValue unchanged.
                defValue = Double.parseDouble(prefs.getString(key, String.valueOf(defValue)));
            }
        } catch (Exception ignored) {
        }
        return defValue;
    }

    static String getStringValue(String key, String defValue) {
        SharedPreferences prefs = getSharedPreferences(SDK_SETTINGS_SP_NAME);
        if (prefs == null) {
            return defValue;
        }
        return prefs.getString(key, defValue);
    }

    static Object getMapValue(String key, Object defValue) {
        Map map = getCachedMap();
        if (map != null) {
            try {
                // Checked first so that an absent key falls back to defValue.
                if (map.containsKey(key)) {
                    return map.get(key);
                }
            } catch (Exception ex) {
                // A key whose lookup throws is removed from the map before falling back to the
                // default.
                map.remove(key);
            }
        }
        return defValue;
    }

    /**
     * Returns null until AppContextHolder has a context. Every caller here then uses the default
     * or skips the write.
     */
    public static SharedPreferences getSharedPreferences(String spName) {
        final Context context = AppContextHolder.getInstance().getContext();
        if (context == null) return null;
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static Map getCachedMap() {
        String spName = SDK_SETTINGS_SP_NAME;
        try {
            ConcurrentHashMap map = mapCache.get(spName);
            if (map != null) {
                return map;
            } else {
                // Double-checked creation: the unlocked get covers the usual case, and the second
                // get under the lock ensures that only one map is stored even when two threads
                // miss at once.
                synchronized (mapCache) {
                    map = mapCache.get(spName);
                    if (map == null) {
                        map = new ConcurrentHashMap<>();
                        mapCache.put(spName, map);
                    }
                }
            }
            return map;
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PreferencePropertyCache] getCachedMapWithSpName Failed: " + ex);
            // Null comes back only if the lookup itself throws, and the callers in this class
            // check for it before use.
            return null;
        }
    }
}
