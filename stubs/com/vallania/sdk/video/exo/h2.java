package com.vallania.sdk.video.exo;

/**
 * Stand-in for the string helper (h2) the obfuscated build uses to append an int to a prefix.
 */
public final class h2 {
    public static String a(int value, String prefix) {
        return prefix + value;
    }
}
