/*
 * decodeFile gives null instead of an exception when a file is missing, unreadable or does not
 * decode. blur runs boxPass twice: first along rows from pixels into tmp, then along columns from
 * tmp back into pixels, so the two passes make one separable box blur in a single ARGB buffer.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes image files and blurs bitmaps.
 */
public abstract class BitmapUtils {

    private static final int BLUR_RADIUS = 12;

    /** Null for a missing file or one that does not decode. */
    public static Bitmap decodeFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap blur(Bitmap bitmap, Context context) {
        return blur(bitmap);
    }

    /**
     * Box blur in place on a mutable bitmap (two passes, horizontal then vertical); returns it.
     */
    public static Bitmap blur(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) {
            return bitmap;
        }
        // An immutable input is copied and left unchanged, so callers must use the returned
        // bitmap.
        Bitmap target = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        target.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxPass(pixels, tmp, w, h, true);
        boxPass(tmp, pixels, w, h, false);
        target.setPixels(pixels, 0, w, 0, 0, w, h);
        return target;
    }

    private static void boxPass(int[] src, int[] dst, int w, int h, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the ends of the line: with radius 12, i = 3 averages
                // indices 0 to 15, so n = 16.
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(len - 1, i + BLUR_RADIUS); k++) {
                    int p = horizontal ? src[line * w + k] : src[k * w + line];
                    a += (p >>> 24) & 0xff;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                // n is at least 1 because k = i always lies in range, and each channel's average
                // is truncated by integer division.
                int out = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
                if (horizontal) {
                    dst[line * w + i] = out;
                } else {
                    dst[i * w + line] = out;
                }
            }
        }
    }
}
