package com.vallania.sdk.base.common.util;

/** Encodes a URL part into a file-name-safe token, as {@link HashUtils} does. */
public abstract class UrlPartEncoder {

    public static String encode(String part) {
        return HashUtils.hash(part);
    }
}
