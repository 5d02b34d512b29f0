/*
 * Groups static helpers: two that put a window into sticky immersive fullscreen, one that checks
 * whether a package is installed, and two that recognise Java arrays of any element type.
 * hideNavigationBar sets the flags on the decor view and installs a NavigationBarHider. That hider
 * calls hideSystemUi to set the same flags again whenever the navigation bar reappears.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.DravivanInnerActivity;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.concurrent.atomic.AtomicLong;

public abstract class ViewUtils {

    public static int sequence;
    private static final AtomicLong aLong = new AtomicLong(1);

    public static void hideNavigationBar(DravivanInnerActivity activity) {
        try {
            Window window = activity.getWindow();
            // With no window, nothing is changed; any exception from here on is only logged.
            if (window == null) return;
            View decorView = window.getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
            // This replaces any earlier system-UI visibility listener on the decor view.
            decorView.setOnSystemUiVisibilityChangeListener(new NavigationBarHider(decorView));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [Utils] hideNavigationBar Failed: " + e);
        }
    }

    public static void hideSystemUi(View decorView) {
        // Apply the same immersive flags as in hideNavigationBar
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Nothing is caught here, so a failure reaches the caller; the flag set matches
        // hideNavigationBar's so that re-hiding restores the same state.
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * 判断指定包名的 APP 是否在本地有安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null) {
            // A null context falls back to the application context from AppContextHolder; when
            // that is null too, the answer is false.
            context = AppContextHolder.getInstance().getContext();
        }
        if (context == null) return false;
        try {
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            // getPackageInfo throws NameNotFoundException for an absent package, which the catch
            // turns into false; an empty name returns false before this call.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /// 判断是否是数组
    public static boolean isArray(Object obj) {
        // Object[] matches any array of a reference type, such as String[] or int[][], so with the
        // eight primitive checks every Java array type is covered; null gives false.
        if (obj instanceof Object[] ||
                obj instanceof int[] ||
                obj instanceof double[] ||
                obj instanceof float[] ||
                obj instanceof long[] ||
                obj instanceof boolean[] ||
                obj instanceof char[] ||
                obj instanceof byte[] ||
                obj instanceof short[]) {
            return true;
        }
        return false;
    }

    public static boolean isNonEmptyArray(Object obj) {
        // Only the length decides, so an array holding only nulls still counts as non-empty; null
        // and non-array objects give false.
        try {
            if (obj instanceof Object[]) {
                return ((Object[]) obj).length > 0;
            }
            if (obj instanceof int[]) {
                return ((int[]) obj).length > 0;
            }
            if (obj instanceof double[]) {
                return ((double[]) obj).length > 0;
            }
            if (obj instanceof float[]) {
                return ((float[]) obj).length > 0;
            }
            if (obj instanceof long[]) {
                return ((long[]) obj).length > 0;
            }
            if (obj instanceof boolean[]) {
                return ((boolean[]) obj).length > 0;
            }
            if (obj instanceof char[]) {
                return ((char[]) obj).length > 0;
            }
            if (obj instanceof byte[]) {
                return ((byte[]) obj).length > 0;
            }
            if (obj instanceof short[]) {
                return ((short[]) obj).length > 0;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

}
