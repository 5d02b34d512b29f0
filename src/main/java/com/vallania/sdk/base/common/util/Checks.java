/*
 * Small null and type helpers: a null test, a lenient integer read with a fallback, and a lookup
 * of the web-view redirect flag in an ad data map, each also reachable under alternate names.
 */
package com.vallania.sdk.base.common.util;

import android.text.TextUtils;

import java.util.HashMap;

public abstract class Checks {
    public static boolean isNonNull(Object obj) {
        return obj != null;
    }


    /**
     * Only Integer and String inputs are read: "42" gives 42, while "4.2", a Long or null all give
     * defaultValue.
     */
    public static int parseInt(Object value, int defaultValue) {
        try {
            return value instanceof Integer ? (Integer) value : value instanceof String ? Integer.parseInt((String) value) : defaultValue;
        } catch (Exception err) {
            return defaultValue;
        }
    }

    private static final String KEY_CLICK_URL_REDIRECT_IN_WEBVIEW = "click_url_redirect_in_webview";

    /**
     * A Boolean true, or a string that parses as true ignoring case such as "TRUE", yields true; a
     * missing key or any other value type yields false.
     */
    public static boolean isRedirectInWebview(HashMap data) {
        if (TextUtils.isEmpty(KEY_CLICK_URL_REDIRECT_IN_WEBVIEW))
            return false;
        Object value = data.get(KEY_CLICK_URL_REDIRECT_IN_WEBVIEW);
        if (value == null)
            return false;
        try {
            if (value instanceof Boolean)
                return (boolean) value;
            if (value instanceof String) {
                return Boolean.parseBoolean((String) value);
            }
            return false;
        } catch (Exception e) {
            return false;
        }

    }

    // ======== the names other callers use ========

    public static boolean isNotNull(Object obj) {
        return isNonNull(obj);
    }

    public static boolean isValid(Object obj) {
        return isNonNull(obj);
    }

    public static int toInt(Object value, int defaultValue) {
        return parseInt(value, defaultValue);
    }

    /** The click was already sent when the redirect ran in the web view. */
    public static boolean isClickSent(HashMap data) {
        return isRedirectInWebview(data);
    }
}
