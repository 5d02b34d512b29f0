package com.vallania.sdk.base.common;

/**
 * Message helper whose callers pass the value first and the message text second, e.g.
 * format(503, "AppSetting unexpected response code ") gives "AppSetting unexpected response code 503".
 */
public abstract class HttpStatusMessages {

    public static String format(Object value, String message) {
        return message + value;
    }

    public static String concat(Object value, String message) {
        return format(value, message);
    }

    public static String describe(Object value, String message) {
        return format(value, message);
    }
}
