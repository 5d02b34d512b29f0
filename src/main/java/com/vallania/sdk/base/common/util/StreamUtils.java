/*
 * Reads a file stream to its end into memory and decodes the bytes as UTF-8. The four methods
 * after the marker comment are aliases that forward to readStreamAsString.
 */
package com.vallania.sdk.base.common.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public abstract class StreamUtils {
    public static String readStreamAsString(FileInputStream is) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
            byteArrayOutputStream.flush();
        }
        byteArrayOutputStream.close();
        // Closes the caller's stream after a successful read, so it cannot be read again; if read
        // throws, this line is skipped and the stream stays open.
        is.close();

        // Decoding once, after all bytes are collected, keeps multi-byte characters that are split
        // across 4096-byte reads intact.
        return new String(byteArrayOutputStream.toByteArray(), Charset.forName("UTF-8"));
    }

    // ======== the names other callers use ========

    public static String readStream(FileInputStream is) throws IOException {
        return readStreamAsString(is);
    }

    public static String readStreamToString(FileInputStream is) throws IOException {
        return readStreamAsString(is);
    }

    public static String readString(FileInputStream is) throws IOException {
        return readStreamAsString(is);
    }

    public static String readToString(FileInputStream is) throws IOException {
        return readStreamAsString(is);
    }
}
