/*
 * Each method passes its arguments unchanged to an inherited ViewUtils static method, returning
 * its result where there is one, and adds no checks of its own.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;

import com.vallania.sdk.base.common.DravivanInnerActivity;

/** {@link ViewUtils} under the names the 2.0.7.0 callers use. */
public abstract class ActivityStartHelper extends ViewUtils {

    public static void onStart(DravivanInnerActivity activity) {
        hideNavigationBar(activity);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    public static boolean isArrayLike(Object obj) {
        return isArray(obj);
    }
}
