/*
 * Builds a WebResourceResponse whose body is a PNG of one 1x1 alpha-only pixel, giving a WebView
 * an empty image to answer a request with; each call encodes a new bitmap and stream.
 */
package com.vallania.sdk.base.common.util;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public abstract class BlankImageResponses {

    public static WebResourceResponse createBlankWebResource() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 50 has no effect; only the encoded bytes are kept,
        // which lets the bitmap be recycled at once.
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
        bitmap.recycle();

        ByteArrayInputStream in = new ByteArrayInputStream(
                out.toByteArray()
        );

        return new WebResourceResponse(
                "image/png",
                null,
                new BufferedInputStream(in)
        );
    }


}
