/*
 * Reads screen and content sizes in pixels and the status bar height, returning a fallback value
 * instead of throwing. Screen width or height is -1 when the application context or window manager
 * is missing or a call fails. Display metrics give {0, 0} when a dimension is not positive, and
 * the status bar height is 0 on failure. getContentSize prefers the laid-out content view and
 * falls back to display sizes.
 */
package com.vallania.sdk.base.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.vallania.sdk.base.common.AppContextHolder;

public abstract class ScreenUtils {

    /**
     * 获取屏幕宽度，单位像素
     */
    public static int getScreenWidth() {
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                return -1;
            }
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return -1;
            }

            android.graphics.Point point = new Point();
            // getRealSize includes system decoration areas such as the navigation bar; below API
            // 17 only getSize exists, and it excludes them.
            if (Build.VERSION.SDK_INT >= 17) {
                wm.getDefaultDisplay().getRealSize(point);
            } else {
                wm.getDefaultDisplay().getSize(point);
            }
            return point.x;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 获取屏幕高度，单位像素
     */
    public static int getScreenHeight() {
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                return -1;
            }
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return -1;
            }
            Point point = new Point();
            if (Build.VERSION.SDK_INT >= 17) {
                wm.getDefaultDisplay().getRealSize(point);
            } else {
                wm.getDefaultDisplay().getSize(point);
            }
            return point.y;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 获取 Activity 的内容区域尺寸（像素）
     *
     * @param activity 当前 Activity
     * @return [width, height]
     */
    public static int[] getContentSize(Activity activity) {
        try {
            View contentView = activity.findViewById(android.R.id.content);
            // Before the first layout the content view measures 0x0, so the display size is used
            // instead.
            if (contentView != null && contentView.getWidth() > 0 && contentView.getHeight() > 0) {
                return new int[]{contentView.getWidth(), contentView.getHeight()};
            }
            // On API 30 and up the size comes from ScreenHelper.getDisplaySize; below that, from
            // the resource display metrics.
            if (Build.VERSION.SDK_INT >= 30) {
                return ScreenHelper.getDisplaySize(activity);
            }
            return getDisplayMetricsSize(activity);
        } catch (Exception e) {
            // Any exception, such as one from a null activity, falls back to the metrics path,
            // which itself returns {0, 0} if it fails.
            return getDisplayMetricsSize(activity);
        }
    }

    public static int[] getDisplayMetricsSize(Activity activity) {
        try {
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int w = dm.widthPixels;
            int h = dm.heightPixels;
            if (w > 0 && h > 0) {
                return new int[]{w, h};
            }
        } catch (Exception ignore) {
        }
        return new int[]{0, 0};
    }

    /**
     * 状态栏高度（px）
     */
    public static int getStatusBarHeight() {
        try {
            Resources resources = Resources.getSystem();
            // An unknown name gives identifier 0, getDimensionPixelSize then throws, and 0 is
            // returned.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            return resources.getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            return 0;
        }
    }
}
