/*
 * Forwards its arguments unchanged to HeaderViewHelper.applySafeTopShift, which does all the work.
 */
package com.vallania.sdk.base.common.util;

import android.view.View;

/** The name another version gives {@link HeaderViewHelper#applySafeTopShift}. */
public abstract class ViewTouchUtil {

    public static void setUnTouchable(View view, int designTop, int designAnchorMarginTop, View... views) {
        HeaderViewHelper.applySafeTopShift(view, designTop, designAnchorMarginTop, views);
    }
}
