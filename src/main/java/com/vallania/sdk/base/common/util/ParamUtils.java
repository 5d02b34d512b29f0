/*
 * Small helpers that read loosely typed config values. They turn Booleans, Integers and Strings
 * into primitives and fall back to a default when the type or text doesn't fit.
 */
package com.vallania.sdk.base.common.util;

import android.text.TextUtils;

import java.util.HashMap;

public abstract class ParamUtils {
    public static boolean isNotNull(Object object){
        return object != null;
    }

    /**
     * check click url is need to webview redirect in webview or not
     *
     * @param cacheMap Data of the HashMap
     * @return boolean true: need redirect in webview; false: do redirect in app
     */
    public static boolean isClickRedirectInWebView(HashMap cacheMap) {
        boolean result = false;
        if (TextUtils.isEmpty("click_url_redirect_in_webview")) {
            return result;
        }

        // Looks up the click_url_redirect_in_webview entry; a missing or null value means false.
        Object object = cacheMap.get("click_url_redirect_in_webview");
        if (object == null) {
            return result;
        }

        try {
            if (object instanceof Boolean) {
                return (Boolean) object;
            } else if (object instanceof String) {
                // Only the text true, in any letter case, gives true; "yes" or "1" give false.
                return Boolean.parseBoolean((String) object);
            }

        } catch (Exception ignore) {
        }

        return result;
    }

    public static int parseIntOrDefault(Object value, int defaultValue) {
        try {
            if (value == null) {
                return defaultValue;
            }

            // Only Integer and String are accepted: 7L or 7.0 return the default, and so do "4.2"
            // and "abc" through the caught parse error.
            if (value instanceof Integer) {
                return (Integer) value;
            } else if (value instanceof String) {
                return Integer.parseInt((String) value);
            }

            return defaultValue;


        } catch (Exception ignore) {
        }

        return defaultValue;
    }

    public static int parseInt(String value, int defaultValue) {
        return parseIntOrDefault(value, defaultValue);
    }
}
