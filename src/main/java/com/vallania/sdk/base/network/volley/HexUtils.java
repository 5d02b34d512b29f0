/*
 * Converts bytes to uppercase hexadecimal, two characters per byte.
 */
package com.vallania.sdk.base.network.volley;

public abstract class HexUtils {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns a hexadecimal string representation of {@code data}.
     */
    public static String toHex(byte[] data) {
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            // The byte widens to a sign-extended int, so the mask keeps only the high nibble; for
            // b = -1 both digits are F, which gives "FF".
            result[i * 2] = HEX_DIGITS[(b >>> 4) & 0x0f];
            result[i * 2 + 1] = HEX_DIGITS[b & 0x0f];
        }
        return new String(result);
    }
}
