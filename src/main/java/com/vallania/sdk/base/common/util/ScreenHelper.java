package com.vallania.sdk.base.common.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.view.WindowMetrics;

/** Window size on API 30 and later, read from the activity's current window metrics. */
@TargetApi(30)
public abstract class ScreenHelper {

    /** [width, height] in pixels of the activity's window. */
    public static int[] getDisplaySize(Activity activity) {
        WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
        Rect bounds = metrics.getBounds();
        return new int[]{bounds.width(), bounds.height()};
    }
}
