/*
 * Encodes text as UTF-8 bytes, XORs them with a repeating 8-byte key and writes them in Base64
 * form with its own 64-character alphabet, and decoding reverses these steps. XOR with the same
 * key undoes itself, so one xor method serves both directions. DECODE_TABLE is built from
 * ENCODE_TABLE at class load, so the two alphabets always agree.
 */
package com.vallania.sdk.base.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 自定义 Base64 编解码器。
 * <p>
 * 说明：
 * <ul>
 *     <li>字母表重新排列，可防止直接使用标准 Base64 解码。</li>
 *     <li>对数据做 XOR 混淆（每 8 字节循环），打乱原始内容。</li>
 * </ul>
 * </p>
 */
public final class ZmBase64Codec {

    private static final char[] ENCODE_TABLE =
            "J9rgha6OwfYRHxkWbuA+ED0CyB31dUFZcPqXiMQ4/8mnNs7IvTojzLSGpt5elV2K".toCharArray();

    private static final int[] DECODE_TABLE = buildDecodeTable();

    // Placeholder key bytes
    private static final byte[] XOR_KEY = {0, 0, 0, 0, 0, 0, 0, 0};

    private ZmBase64Codec() {
    }

    public static String encode(String plainText) {
        // Null or empty input is returned as is in both directions.
        if (plainText == null || plainText.isEmpty()) {
            return plainText;
        }
        byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
        xor(data);
        return encodeBytes(data);
    }

    public static String decode(String encodedText) {
        if (encodedText == null || encodedText.isEmpty()) {
            return encodedText;
        }
        byte[] data = decodeToBytes(encodedText);
        xor(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    private static int[] buildDecodeTable() {
        // Only chars below 128 get a slot, and every other entry stays -1 so the decoder can skip
        // it.
        int[] table = new int[128];
        for (int i = 0; i < table.length; i++) {
            table[i] = -1;
        }
        for (int i = 0; i < ENCODE_TABLE.length; i++) {
            table[ENCODE_TABLE[i]] = i;
        }
        return table;
    }

    private static void xor(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ XOR_KEY[i % XOR_KEY.length]);
        }
    }

    private static String encodeBytes(byte[] input) {
        // Each group of up to three bytes yields four characters, so 5 bytes give ((5 + 2) / 3) *
        // 4 = 8 chars, and the last group of 2 bytes ends in one '='.
        StringBuilder builder = new StringBuilder(((input.length + 2) / 3) * 4);
        int i = 0;
        while (i < input.length) {
            int b0 = input[i++] & 0xFF;
            int b1 = 0;
            int b2 = 0;
            int bytesInGroup = 1;
            if (i < input.length) {
                b1 = input[i++] & 0xFF;
                bytesInGroup++;
            }
            if (i < input.length) {
                b2 = input[i++] & 0xFF;
                bytesInGroup++;
            }

            int triple = (b0 << 16) | (b1 << 8) | b2;
            builder.append(ENCODE_TABLE[(triple >> 18) & 0x3F]);
            builder.append(ENCODE_TABLE[(triple >> 12) & 0x3F]);
            // A lone final byte ends in "==", and two final bytes end in a single '='.
            builder.append(bytesInGroup < 2 ? '=' : ENCODE_TABLE[(triple >> 6) & 0x3F]);
            builder.append(bytesInGroup < 3 ? '=' : ENCODE_TABLE[triple & 0x3F]);
        }
        return builder.toString();
    }

    private static byte[] decodeToBytes(String input) {
        int length = input.length();
        if (length == 0) {
            return new byte[0];
        }
        int padding = 0;
        if (input.charAt(length - 1) == '=') {
            padding++;
            if (length > 1 && input.charAt(length - 2) == '=') {
                padding++;
            }
        }

        // This is an upper bound on output size: 8 chars with one '=' give 6 - 1 = 5 bytes.
        int outputLength = ((length + 3) / 4) * 3 - padding;
        byte[] output = new byte[outputLength];
        int outputIndex = 0;

        int buffer = 0;
        int bitsCollected = 0;
        for (int i = 0; i < length; i++) {
            char c = input.charAt(i);
            // Decoding stops at the first '=', and characters outside the alphabet are skipped
            // rather than rejected.
            if (c == '=') {
                break;
            }
            if (c >= DECODE_TABLE.length) {
                continue;
            }
            int value = DECODE_TABLE[c];
            if (value < 0) {
                continue;
            }
            // Each character adds 6 bits, and a byte is emitted once 8 are pending. Only the low
            // bits still pending are read, so high bits shifted out of the int do not matter.
            buffer = (buffer << 6) | value;
            bitsCollected += 6;
            if (bitsCollected >= 8) {
                bitsCollected -= 8;
                output[outputIndex++] = (byte) ((buffer >> bitsCollected) & 0xFF);
            }
        }
        // The output is trimmed when fewer bytes came out than estimated, as with skipped
        // characters or unpadded input. For example, 6 chars with no '=' estimate 6 bytes but
        // yield 4.
        return outputIndex == output.length ? output : Arrays.copyOf(output, outputIndex);
    }
}
