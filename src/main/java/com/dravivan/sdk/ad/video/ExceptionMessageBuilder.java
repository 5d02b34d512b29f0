/*
 * Joins a prefix with the exception's string form, null shown as "null".
 */
package com.dravivan.sdk.ad.video;

public abstract class ExceptionMessageBuilder {
    public static String buildMessage(String prefix, Exception e) {
        return new StringBuilder(prefix).append(e).toString();
    }
}
