package com.vallania.sdk.base.common.util;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to pixels with the display density.
 */
public abstract class Dips {

    public static int dpToPx(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
