package com.vallania.sdk.base.common;

/** Joins the parts of a message, in order. */
public abstract class TextJoiner {

    public static String join(Object... parts) {
        return StringUtil.concat(parts);
    }
}
