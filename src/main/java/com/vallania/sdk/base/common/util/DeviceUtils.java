/*
 * Static helpers that read device traits. They return a numeric device type chosen from
 * manufacturer, UI mode, system features, build strings and screen width. They also report whether
 * HTTP proxy system properties are set, read the global adb setting and cache it after the first
 * read, give total RAM in megabytes, and check for an su binary. The screen-size methods forward
 * to ScreenUtils, and several methods reuse getDeviceType or getTotalMemoryMb.
 */
package com.vallania.sdk.base.common.util;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public abstract class DeviceUtils {

    /**
     * -1 means the setting has not been read yet; otherwise it holds the value read. It is never
     * reset, so later changes to the setting go unseen while this class is loaded.
     */
    public static volatile int adbEnabledCache = -1;

    /**
     * Checks run in order and the first match wins: 3 from the opening branch, then 7, 6, 2 and 5,
     * with 4 when nothing matched. Only one of the three opening branches runs, chosen by
     * manufacturer and API level.
     */
    public static int getDeviceType(Context context) {
        // For this manufacturer the UI mode check is skipped; without the fire_tv feature, control
        // goes on to the later checks.
        if (Build.MANUFACTURER.equals("Amazon")) {
            if (context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
                return 3;
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return 3;
            }
        } else {
            PackageManager pm = context.getPackageManager();
            // Below API 23, a device without a touchscreen is also given 3.
            if (pm.hasSystemFeature("com.google.android.tv")
                    || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                return 3;
            }
        }


        // Reached only when the opening branch did not match, for example a device with the
        // television feature whose UI mode is not television on API 23 and up.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            return 7;
        }


        boolean isWatch = false;
        if (Build.VERSION.SDK_INT >= 23) {
            isWatch = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        }
        if (isWatch) {
            return 6;
        }


        boolean isAutomotive = false;
        if (Build.VERSION.SDK_INT >= 23) {
            isAutomotive = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE);
        }
        if (isAutomotive) {
            return 6;
        }


        // Prefix checks on DEVICE, HARDWARE, MANUFACTURER and MODEL; a single match gives 2.
        boolean isEmulator = Build.DEVICE.startsWith("goldfish")
                || Build.DEVICE.startsWith("vbox")
                || Build.HARDWARE.startsWith("ranchu")
                || Build.HARDWARE.startsWith("generic")
                || Build.HARDWARE.startsWith("vbox")
                || Build.MANUFACTURER.startsWith("Genymotion")
                || Build.MODEL.startsWith("Android SDK built for x86");
        if (isEmulator) {
            return 2;
        }


        // smallestScreenWidthDp is the shorter screen side in dp, so a value of 600 or more gives
        // 5 in either orientation.
        boolean isTablet = (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
        if (isTablet) {
            return 5;
        }

        return 4;
    }

    public static boolean isProxyEnabled() {
        try {
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPortStr = System.getProperty("http.proxyPort");
            int proxyPort = 0;
            // A non-numeric port makes parseInt throw, which is caught and gives false; a host
            // with no port leaves proxyPort at 0 and also gives false.
            if (!TextUtils.isEmpty(proxyPortStr)) {
                proxyPort = Integer.parseInt(proxyPortStr);
            }
            boolean wifiProxy = !TextUtils.isEmpty(proxyHost) && proxyPort != 0;
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                    "proxyAddress:" + proxyHost + " proxyPort：" + proxyPort + "  wifiProxy = " + wifiProxy);
            return wifiProxy;
        } catch (Exception ignored) {
            // ignore
        }
        return false;
    }

    public static boolean isAdbEnabled(Context context) {
        if (context == null) {
            return false;
        }

        // The volatile field is read once into a local so the check and the return use the same
        // value.
        int cached = adbEnabledCache;
        if (cached != -1) {
            return cached > 0;
        }

        int mode = 0;
        // If the read fails, mode stays 0 and that 0 is cached, so adb is reported off from then
        // on.
        try {
            mode = Settings.Global.getInt(context.getContentResolver(),
                    "adb_enabled", 0);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                    LogFormatter.format("isUsbDebuggingMode error: ", e));
        }
        adbEnabledCache = mode;
        return mode > 0;
    }

    public static int getTotalMemoryMb(Context context) {
        if (context == null) {
            // 4096 is returned when there is no context or the lookup throws.
            return 4096;
        }
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(mi);
            // Shifting right by 20 divides bytes by 1,048,576: 8,589,934,592 bytes gives 8192.
            return (int) (mi.totalMem >> 20);
        } catch (Throwable ignore) {
        }
        return 4096;
    }

    public static int getNetworkTypeCode(Context context) {
        return getDeviceType(context);
    }

    public static long getTotalMemory(Context context) {
        return getTotalMemoryMb(context);
    }

    public static boolean isEmulator(Context context) {
        return getDeviceType(context) == 2;
    }

    /** True when an su binary is found in one of the usual places. */
    public static boolean isRooted(Context context) {
        // Only these fixed paths are checked, and the first one that exists returns true.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new java.io.File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static int getScreenWidth() {
        return ScreenUtils.getScreenWidth();
    }

    public static int getScreenHeight() {
        return ScreenUtils.getScreenHeight();
    }

    public static int getStatusBarHeight() {
        return ScreenUtils.getStatusBarHeight();
    }

    public static int[] getActivitySize(android.app.Activity activity) {
        return ScreenUtils.getContentSize(activity);
    }
}
