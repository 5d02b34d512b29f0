package com.vallania.sdk.base.common.util;

import android.app.Activity;
import android.view.Window;

/** Sets up a full-screen activity with the immersive flags of {@link ViewUtils}. */
public abstract class ActivityUtils {

    public static void setupActivity(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            ViewUtils.hideSystemUi(window.getDecorView());
        }
    }
}
