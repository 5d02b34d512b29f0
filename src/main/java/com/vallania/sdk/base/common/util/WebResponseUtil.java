/*
 * Builds a web resource response whose body is a newly encoded 1x1 PNG image.
 */
package com.vallania.sdk.base.common.util;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public abstract class WebResponseUtil {
    public static WebResourceResponse createBlankWebResponse() {
        WebResourceResponse response = null;
        Bitmap icon = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 50 has no effect; the bitmap is recycled once its
        // bytes are written, and each call makes a fresh stream that can be read once.
        icon.compress(Bitmap.CompressFormat.PNG, 50, stream);
        icon.recycle();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(stream.toByteArray());
        response = new WebResourceResponse("image/png", null, new BufferedInputStream(inputStream));
        return response;
    }
}
