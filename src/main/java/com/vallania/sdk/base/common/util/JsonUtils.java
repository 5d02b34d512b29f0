package com.vallania.sdk.base.common.util;

/** The name another version gives {@link JsonArrayUtil#convertElement}. */
public abstract class JsonUtils {

    public static Object normalizeValue(Object value) {
        return JsonArrayUtil.convertElement(value);
    }
}
