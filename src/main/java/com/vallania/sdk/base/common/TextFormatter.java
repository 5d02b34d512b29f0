package com.vallania.sdk.base.common;

/** Joins the parts of a message, in order (a null part appends "null"). */
public abstract class TextFormatter {

    public static String wrap(Object... parts) {
        return StringUtil.concat(parts);
    }
}
