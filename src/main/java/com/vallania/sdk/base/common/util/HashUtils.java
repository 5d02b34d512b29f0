package com.vallania.sdk.base.common.util;

/** MD5 hex digest of a string, as {@link Md5Hasher} computes it. */
public abstract class HashUtils {

    public static String hash(String input) {
        return Md5Hasher.md5Hex(input);
    }
}
