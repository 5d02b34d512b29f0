/*
 * Wraps an image URL as an AdImage. The drawable is decoded lazily from the file cache, and the
 * aspect ratio is computed from that decoded drawable.
 */
package com.vallania.sdk.flow.components.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.ads.nativead.AdImage;
import com.vallania.sdk.base.common.download.FileCache;

import java.io.File;

public final class NativeAdImage implements AdImage {

    public final String url;
    /**
     * Holds the decoded image once loading succeeds. It stays null while the cache file is
     * missing, so later calls try again.
     */
    public Drawable drawable;

    public NativeAdImage(final String url) {
        this.url = url;
    }

    @Override
    public final Drawable getDrawable() {
        if (TextUtils.isEmpty(url)) return null;
        if (drawable == null) {
            try {
                // Only the local cache file is read; nothing is downloaded here, so the result is
                // null until the file exists.
                File file = FileCache.getCacheFile(url);
                if (file != null && file.exists()) {
                    drawable =  Drawable.createFromPath(file.getPath());
                }
            } catch (Exception ignored) {}
        }
        return drawable;
    }

    @Override
    public final Uri getUri() {
        if (TextUtils.isEmpty(url)) return null;
        return Uri.parse(url);
    }

    @Override
    public final float getAspectRatio() {
        try{
            Drawable di = getDrawable();
            if (di == null) return 0.0f;

            int width = di.getIntrinsicWidth();
            int height = di.getIntrinsicHeight();
            // A zero height returns 0 instead of dividing. For example, a 300 by 250 drawable
            // gives 1.2.
            if (height == 0) return 0.0f;
            return (float) width / (float) height;
        } catch (Exception e){
            return 0.0f;
        }

    }
}
