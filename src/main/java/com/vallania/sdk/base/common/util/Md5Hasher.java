/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex characters; a null
 * input ends in a RuntimeException wrapping the failure.
 */
package com.vallania.sdk.base.common.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 字符串 → MD5 + 16 进制 + 小写
 */
public abstract class Md5Hasher {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static String md5Hex(String input) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(input.getBytes(UTF8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xff maps a negative byte to 0-255, and single-digit values get a
            // leading zero, so byte 0x0A prints as "0a" and every byte gives two characters.
            String hex = Integer.toHexString(digest[i] & 0xff);
            if (hex.length() == 1)
                sb.append("0");
            sb.append(hex);
        }
        return sb.toString();
    }
}
