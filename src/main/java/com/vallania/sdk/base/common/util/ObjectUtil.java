/*
 * isEmpty tests char sequences, collections, maps and arrays in that order and treats any other
 * non-null object as non-empty. toInt leaves all parsing and its default to Checks.parseInt.
 */
package com.vallania.sdk.base.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Null and emptiness checks on plain objects.
 */
public abstract class ObjectUtil {

    public static boolean isNull(Object obj) {
        return obj == null;
    }

    /**
     * Null, an empty char sequence, collection, map or array count as empty.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Array.getLength also covers primitive arrays, which a cast to Object[] would miss, so
        // new int[0] counts as empty.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    public static int toInt(Object value, int defaultValue) {
        return Checks.parseInt(value, defaultValue);
    }
}
