/*
 * Wraps one settings key and its default. getValue reads the current stored value through
 * PreferenceStore, choosing the typed getter from the default's runtime class.
 */
package com.vallania.sdk.base.common.prefs;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class PreferenceProperty {

    public final String key;
    public final Class valueType;
    public final Object value;

    /**
     * The default must be non-null, because its getClass() fixes valueType.
     */
    public PreferenceProperty(String key, Object value) {
        Class<?> valueType = value.getClass();
        this.key = key;
        this.value = value;
        this.valueType = valueType;

    }

    public Object getValue() {
        try {
            if (valueType == Boolean.class) {
                return PreferenceStore.getBooleanValue(key, (Boolean) value);
            } else if (valueType == Integer.class) {
                return PreferenceStore.getIntValue(key, (Integer) value);
            } else if (valueType == Short.class) {
                // A Short default is widened and read as an int, so this branch returns an Integer
                // rather than a Short.
                return PreferenceStore.getIntValue(key, ((Number) value).intValue());
            } else if (valueType == Float.class) {
                return PreferenceStore.getFloatValue(key, (Float) value);
            } else if (valueType == Long.class) {
                return PreferenceStore.getLongValue(key, (Long) value);
            } else if (valueType == Double.class) {
                return PreferenceStore.getDoubleValue(key, (Double) value);
            } else if (valueType == String.class) {
                return PreferenceStore.getStringValue(key, (String) value);
            } else {
                // Any other type, such as a map or custom object, is looked up in
                // PreferenceStore's in-memory map instead of SharedPreferences.
                return PreferenceStore.getMapValue(key, value);
            }
        } catch (Exception ex) {
            // A value stored under a different type makes the typed SharedPreferences getter throw
            // ClassCastException. That ends here as a logged null rather than the default.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [PreferencePropertyCache] getValue Failed: " + ex);
            return null;
        }

    }

}
