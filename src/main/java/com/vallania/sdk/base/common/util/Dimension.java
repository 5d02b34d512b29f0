/*
 * Immutable size holding either density-independent units (type 0) or a percentage (type 1),
 * parsed from loose input such as numbers or strings.
 */
package com.vallania.sdk.base.common.util;

import android.text.TextUtils;

public final class Dimension {
    public final int type; // 0 = dp, 1 = %
    public final float value;

    public Dimension(int type, float value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints the float form, so a value of 50 shows as "50.0%".
        if (type == 1) {
            return value + "%";
        }
        return value + "dp";
    }

    /**
     * Returns null for null, blank, negative or unparseable input. For example 10 or "12.5" give
     * type 0, "50%" gives type 1 with 50, "150%" is capped at 100, and "-3" or "abc" give null.
     */
    public static Dimension parse(Object obj) {
        if (obj == null) return null;

        // Any Number is taken as type 0, never as a percentage.
        if (obj instanceof Number) {
            float v = ((Number) obj).floatValue();
            if (v < 0) return null;
            return new Dimension(0, Math.max(0, v));
        }

        String s = String.valueOf(obj).trim();
        if (TextUtils.isEmpty(s)) return null;

        if (s.endsWith("%")) {
            String num = s.substring(0, s.length() - 1).trim();
            try {
                float v = Float.parseFloat(num);
                if (v < 0) return null;
                final float clampedV = v < 0 ? 0 : v > 100 ? 100 : v;
                return new Dimension(1, clampedV);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        try {
            float v = Float.parseFloat(s);
            if (v < 0) return null;
            final float clampedV = v < 0 ? 0 : v;
            return new Dimension(0, Math.max(0, clampedV));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
