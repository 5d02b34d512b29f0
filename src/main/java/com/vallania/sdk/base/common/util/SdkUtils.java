/*
 * Static helpers that check whether a package is installed and test arbitrary objects as arrays.
 * IntentUtils uses the installed-package check to decide whether its store intent can be pinned to
 * a package.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;

import java.util.concurrent.atomic.AtomicLong;

public abstract class SdkUtils {
    public static int sequence;


    static {
        new AtomicLong(1L);
    }

    /**
     * A null context falls back to the application context from AppContextHolder. A context that
     * is still null, or an empty name, returns false. A missing package surfaces as
     * NameNotFoundException, which is also mapped to false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            if (context == null) {
                context = AppContextHolder.getInstance().getAppContext();
            }
            if (context == null)
                return false;

            if (TextUtils.isEmpty(packageName))
                return false;
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return false;
    }

    /**
     * Matches reference arrays of any element type, such as String[] or int[][], through Object[],
     * plus each of the eight primitive array types. Null and non-arrays give false.
     */
    public static boolean isArray(Object obj) {
        return obj instanceof Object[] || obj instanceof int[] || obj instanceof double[] || obj instanceof float[]
                || obj instanceof long[] || obj instanceof boolean[] || obj instanceof char[] || obj instanceof byte[]
                || obj instanceof short[];
    }

    /**
     * Reports whether obj is an array of one of the same kinds isArray accepts and holds at least
     * one element. Null, non-arrays and empty arrays give false.
     */
    public static boolean hasElements(Object obj) {
        try {
            if (obj instanceof Object[]) {
                return ((Object[]) obj).length > 0;
            } else if (obj instanceof int[]) {
                return ((int[]) obj).length > 0;
            } else if (obj instanceof double[]) {
                return ((double[]) obj).length > 0;
            } else if (obj instanceof float[]) {
                return ((float[]) obj).length > 0;
            } else if (obj instanceof long[]) {
                return ((long[]) obj).length > 0;
            } else if (obj instanceof boolean[]) {
                return ((boolean[]) obj).length > 0;
            } else if (obj instanceof char[]) {
                return ((char[]) obj).length > 0;
            } else if (obj instanceof byte[]) {
                return ((byte[]) obj).length > 0;
            } else if (obj instanceof short[]) {
                return ((short[]) obj).length > 0;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }


}
