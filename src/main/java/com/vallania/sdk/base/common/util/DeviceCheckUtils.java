package com.vallania.sdk.base.common.util;

import android.content.Context;

/** The mpstatus device checks (emulator, root) and the device class, as the 2.0.2.0 classes use them. */
public abstract class DeviceCheckUtils {

    public static boolean checkFirst(Context context) {
        return DeviceUtils.isEmulator(context);
    }

    public static boolean checkSecond(Context context) {
        return DeviceUtils.isRooted(context);
    }

    /**
     * Despite the name, DeviceInfo stores this where the other versions store the device type
     * (see {@link DeviceUtils#getDeviceType}).
     */
    public static int getScreenDensity(Context context) {
        return DeviceUtils.getDeviceType(context);
    }
}
