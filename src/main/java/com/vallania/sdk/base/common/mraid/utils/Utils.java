package com.vallania.sdk.base.common.mraid.utils;

import android.content.res.Resources;

/**
 * Converts between pixels and density-independent pixels with the display's density.
 */
public abstract class Utils {

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(float px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }
}
