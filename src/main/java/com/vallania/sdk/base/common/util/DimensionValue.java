/*
 * Parses a size setting from config into a unit (0 for dp, 1 for percent) and a non-negative
 * value. parse returns null for null, blank, negative or non-numeric input.
 */
package com.vallania.sdk.base.common.util;

import android.text.TextUtils;

public final class DimensionValue {

    public final int unit;   // 0=dp，1=%
    public final float value;

    public DimensionValue(int unit, float value) {
        this.unit = unit;
        this.value = value;
    }

    /** parse config, if config is invalid, return null */
    public static DimensionValue parse(Object config) {
        if (config == null) return null;
        // Numbers are always dp: 12 gives 12.0dp, and -3 gives null.
        if (config instanceof Number) {
            float p = ((Number) config).floatValue();
            if (p < 0) {
                return null;
            }
            // if is Number，default dp
            return new DimensionValue(0, Math.max(0, p));
        }
        String s = String.valueOf(config).trim();
        if (TextUtils.isEmpty(s)) return null;

        // A trailing % selects percent, capped at 100: "50 %" gives 50.0% and "150%" gives 100.0%.
        if (s.endsWith("%")) {
            String num = s.substring(0, s.length() - 1).trim();
            try {
                float v = Float.parseFloat(num);
                if (v < 0) {
                    return null;
                }
                if (v < 0) v = 0;
                if (v > 100) v = 100;
                return new DimensionValue(1, v);
            } catch (NumberFormatException ignore) {
                return null;
            }
        }

        // if is String，default dp
        try {
            float v = Float.parseFloat(s);
            if (v < 0) {
                return null;
            }
            return new DimensionValue(0, Math.max(0, v));
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Prints the float value with its unit, e.g. 50.0% or 12.0dp.
        return unit == 1 ? (value + "%") : (value + "dp");
    }
}
