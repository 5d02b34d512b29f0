package com.vallania.sdk.base.common.util;

import android.content.Context;

/** The mpstatus device checks (emulator, root) and screen density, as the 2.0.2.0 request uses them. */
public abstract class DeviceCheckUtils {

    public static boolean checkFirst(Context context) {
        return DeviceUtils.isEmulator(context);
    }

    public static boolean checkSecond(Context context) {
        return DeviceUtils.isRooted(context);
    }

    public static float getScreenDensity(Context context) {
        try {
            return context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return 0f;
        }
    }
}
