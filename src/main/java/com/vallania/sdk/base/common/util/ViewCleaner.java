package com.vallania.sdk.base.common.util;

import android.view.View;

/**
 * Lets go of a view a template layer is done with: stops its animations and drops the click and
 * touch listeners bound to it, so they no longer hold the layer. A null view is ignored.
 */
public abstract class ViewCleaner {

    public static void clear(View view) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        view.animate().cancel();
        view.setOnClickListener(null);
        view.setOnTouchListener(null);
    }
}
