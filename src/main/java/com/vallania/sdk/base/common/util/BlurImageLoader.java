package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.widget.ImageView;

/** {@link BlurBackgroundLoader} under the names the end card layers use. */
public final class BlurImageLoader extends BlurBackgroundLoader {

    public void load(String imageUrl, ImageView target, Context context) {
        loadBlurBackgroundFromUrl(imageUrl, target, context);
    }

    public void release() {
        destroy();
    }
}
