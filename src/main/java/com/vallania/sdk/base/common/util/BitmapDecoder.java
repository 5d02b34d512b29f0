package com.vallania.sdk.base.common.util;

import android.graphics.Bitmap;

import java.io.File;

/** {@link BitmapUtils} under the names other versions use. */
public abstract class BitmapDecoder extends BitmapUtils {

    public static Bitmap decode(String path) {
        return path == null ? null : decodeFile(new File(path));
    }
}
