/*
 * Joins two strings with a StringBuilder; a null first argument throws NullPointerException.
 */
package com.vallania.sdk.base.common;

public abstract class StringConcat {
    public static String concat(String str, String str2) {
        return new StringBuilder(str).append(str2).toString();
    }
}
