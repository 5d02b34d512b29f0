/*
 * Reports the screen width and height in pixels from the default display of the application
 * context held by AppContextHolder. The two methods repeat the same lookup and differ only in
 * which coordinate they return.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import com.vallania.sdk.base.common.AppContextHolder;

public abstract class ScreenUtil {
    /**
     * Returns -1 when there is no context or WindowManager, or when any call throws, so callers
     * must treat a negative value as unknown.
     */
    public static int getScreenWidth() {
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                return -1;
            }

            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                return -1;
            } else {
                Point point = new Point();

                // From API 17 the real size includes areas used by system decorations; earlier
                // versions only offer getSize, which can report a smaller area.
                if (Build.VERSION.SDK_INT >= 17) {
                    windowManager.getDefaultDisplay().getRealSize(point);
                } else {
                    windowManager.getDefaultDisplay().getSize(point);
                }

                return point.x;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same -1 rules as getScreenWidth, returning the y coordinate instead.
     */
    public static int getScreenHeight() {
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                return -1;
            }

            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                return -1;
            } else {
                Point point = new Point();

                if (Build.VERSION.SDK_INT >= 17) {
                    windowManager.getDefaultDisplay().getRealSize(point);
                } else {
                    windowManager.getDefaultDisplay().getSize(point);
                }

                return point.y;
            }
        } catch (Exception e) {
            return -1;
        }
    }
}
