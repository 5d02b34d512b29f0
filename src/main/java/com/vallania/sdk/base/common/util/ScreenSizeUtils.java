/*
 * Returns the default display's width or height in pixels, using the application context held by
 * AppContextHolder. Both methods take the same path and return -1 when the context or window
 * service is missing or any exception occurs, so callers must treat -1 as "unknown".
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import com.vallania.sdk.base.common.AppContextHolder;

public abstract class ScreenSizeUtils {

    /**
     * 获取屏幕宽度（像素）
     */
    public static int getScreenWidth() {
        try {
            Context ctx = AppContextHolder.getInstance().getContext();
            if (ctx == null) {
                return -1;
            }

            WindowManager wm = (WindowManager)
                    ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return -1;
            }

            Point size = new Point();
            // From API 17, getRealSize gives the full display including system bar areas; older
            // devices fall back to getSize, which can leave some system decoration out, so the
            // same screen may report smaller values there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealSize(size);
            } else {
                // fallback for older devices
                wm.getDefaultDisplay().getSize(size);
            }

            // The value follows the current rotation, so width and height swap when the device
            // turns.
            return size.x;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 获取屏幕高度（像素）
     */
    public static int getScreenHeight() {
        try {
            Context ctx = AppContextHolder.getInstance().getContext();
            if (ctx == null) {
                return -1;
            }

            WindowManager wm = (WindowManager)
                    ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return -1;
            }

            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealSize(size);
            } else {
                wm.getDefaultDisplay().getSize(size);
            }

            return size.y;
        } catch (Exception e) {
            return -1;
        }
    }
}
