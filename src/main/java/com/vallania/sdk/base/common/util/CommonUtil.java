/*
 * Two static helpers with no shared state. One asks the PackageManager whether a package is
 * installed, falling back to the application context held by AppContextHolder. The other tells
 * whether an object is an array with at least one element, covering object arrays and every
 * primitive array type.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;

import java.util.concurrent.atomic.AtomicLong;

public abstract class CommonUtil {

    public static int counter = 0;


    private static AtomicLong mUniqueRequestID = new AtomicLong(1);


    /**
     * Returns false for an empty package name, when no context can be found even after the
     * AppContextHolder fallback, or when the PackageManager reports the package as not found.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        try {
            if (context == null) {
                context = AppContextHolder.getInstance().getContext();
            }
            if (context == null) return false;
            if (TextUtils.isEmpty(pkgName)) {
                return false;
            }
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);

            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Null or any non-array value falls through every check and returns false; for example an
     * empty int[] gives false and a one-element String[] gives true.
     */
    public static boolean isNonEmptyArray(Object inputData) {
        try {
            if (inputData instanceof Object[]) {

                return ((Object[]) inputData).length > 0;
            } else if (inputData instanceof int[]) {
                return ((int[]) inputData).length > 0;
            } else if (inputData instanceof double[]) {
                return ((double[]) inputData).length > 0;
            } else if (inputData instanceof float[]) {
                return ((float[]) inputData).length > 0;
            } else if (inputData instanceof long[]) {
                return ((long[]) inputData).length > 0;
            } else if (inputData instanceof boolean[]) {
                return ((boolean[]) inputData).length > 0;
            } else if (inputData instanceof char[]) {
                return ((char[]) inputData).length > 0;
            } else if (inputData instanceof byte[]) {
                return ((byte[]) inputData).length > 0;
            } else if (inputData instanceof short[]) {
                return ((short[]) inputData).length > 0;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
