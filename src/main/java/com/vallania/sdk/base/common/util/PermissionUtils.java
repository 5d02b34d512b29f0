/*
 * Checks whether this app's own package holds a permission, where checkPermission returns 0 for
 * granted; any thrown error gives false.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;

public abstract class PermissionUtils {
    public static boolean hasPermission(Context context, String permission) {
        try {
            return context.getPackageManager().checkPermission(permission, context.getPackageName()) == 0;
        } catch (Throwable ignore) {
        }
        return false;
    }
}
