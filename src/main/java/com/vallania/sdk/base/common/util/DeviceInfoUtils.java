/*
 * Works out an integer device type code for the running device and reports a few environment
 * signals: an HTTP proxy or VPN, USB debugging, and total RAM. getDeviceType runs its private
 * probes in a fixed order and returns the code of the first one that matches, so a device that
 * passes several probes gets the earliest code. The probes read Build constants, PackageManager
 * system features, the UI mode and the screen configuration. isProxyOrVpnActive, isAdbModeEnabled
 * and getTotalMemoryMb catch lookup failures and return false or a default value instead of
 * throwing.
 */
package com.vallania.sdk.base.common.util;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public abstract class DeviceInfoUtils {

    // 按顺序判断设备类型并返回类型编码
    public static int getDeviceType(Context context) {
        // TV is tested before set-top box, so a box whose UI mode is television returns 3 and
        // never reaches the 7 check; watch and automotive share code 6.
        if (isTv(context)) {
            return 3;
        }
        if (isSTB(context)) {
            return 7;
        }
        if (isWatch(context)) {
            return 6;
        }
        if (isAutomotive(context)) {
            return 6;
        }
        // Emulator is tested before tablet, so an emulator with a 600dp screen yields 2, not 5; a
        // device matching no probe falls through to 4.
        if (isEmulator()) {
            return 2;
        }
        if (isTablet(context)) {
            return 5;
        }

        return 4;
    }

    private static boolean isAmazonDevice(Context context) {
        String manufacturer = Build.MANUFACTURER;
        // Only reached when MANUFACTURER is already "Amazon", so the result rests on the Fire TV
        // system feature alone.
        return manufacturer.equals("Amazon") &&
                (context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv"));
    }
    private static boolean isTv(Context context) {
        boolean isTv = false;
        // Amazon devices skip the UI mode test and are judged by the Fire TV feature only.
        if (Build.MANUFACTURER.equals("Amazon")) {
            isTv = isAmazonDevice(context);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 使用Android TV统一检测方式
                UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
                // Reads the UI mode at call time, not a fixed hardware feature, so the answer
                // follows the mode the system currently reports.
                isTv = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            } else {
                PackageManager pm = context.getPackageManager();
                // Before API 23 a device counts as TV if it has the Google TV feature or lacks a
                // touchscreen, so any device without a touchscreen passes.
                isTv = pm.hasSystemFeature("com.google.android.tv") || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            }
        }
        if (isTv) {
            return true;
        }
        return false;
    }

    private static boolean isSTB(Context context) {
        boolean isSTB = false;
        PackageManager pm = context.getPackageManager();
        // 具备电视特征且没有触摸屏
        isSTB = pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) && !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        if (isSTB) {
            return true;
        }
        return false;
    }

    private static boolean isTablet(Context context) {
        boolean isTablet = false;
        // smallestScreenWidthDp is the shorter screen side in dp and does not change with
        // rotation; for example, 411 gives false and any value of 600 or more gives true.
        int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        // 使用smallestScreenWidthDp判断
        isTablet = smallestScreenWidthDp >= 600;
        if (isTablet) {
            return true;
        }
        return false;
    }
    /**
     * 私有方法：判断是否为手表
     */
    private static boolean isWatch(Context context) {
        // Stays false below API 23, so older watches fall through to the later probes;
        // isAutomotive follows the same rule.
        boolean isWatch = false;
        // 检查系统特征（API 23+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PackageManager pm = context.getPackageManager();
            isWatch = pm.hasSystemFeature(PackageManager.FEATURE_WATCH);
        }
        if (isWatch) {
            return true;
        }
        return false;
    }

    private static boolean isAutomotive(Context context) {
        boolean isAutomotive = false;
        // 检查车载系统特征（API 23+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PackageManager pm = context.getPackageManager();
            isAutomotive = pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE);
        }
        if (isAutomotive) {
            return true;
        }
        return false;
    }


    /**
     * 检查是否为模拟器
     */
    private static boolean isEmulator() {
        // One prefix match is enough, and the comparisons are case-sensitive, so a HARDWARE value
        // of "Generic" does not match "generic".
        return Build.DEVICE.startsWith("goldfish")
                || Build.DEVICE.startsWith("vbox")
                || Build.HARDWARE.startsWith("ranchu")
                || Build.HARDWARE.startsWith("generic")
                || Build.HARDWARE.startsWith("vbox")
                || Build.MANUFACTURER.startsWith("Genymotion")
                || Build.MODEL.startsWith("Android SDK built for x86");
    }

    public  static boolean isProxyOrVpnActive(Context context) {
        boolean wifiProxy = false;
        String proxyHost;
        int proxyPort = 0;

        try {
            // These are JVM-wide system properties, not per-network settings; a proxy counts only
            // with a non-empty host and a non-zero port.
            proxyHost = System.getProperty("http.proxyHost");
            String proxyPortStr = System.getProperty("http.proxyPort");

            if (!TextUtils.isEmpty(proxyPortStr)) {
                // A non-numeric port throws NumberFormatException, which the catch turns into "no
                // proxy", and the VPN check below still runs.
                proxyPort = Integer.parseInt(proxyPortStr);
            }
            if (!TextUtils.isEmpty(proxyHost) && 0 != proxyPort) {
                wifiProxy = true;
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "proxyAddress:" + proxyHost + " proxyPort：" + proxyPort + "  wifiProxy = " + wifiProxy);
        } catch (Exception e) {
            wifiProxy = false;
        }

        if (wifiProxy) {
            return true;
        }

        // API21 (Android 5.0) 以下不检测 VPN
        if (Build.VERSION.SDK_INT < 21 || context == null) {
            // context is checked only here, so a null context still gets the proxy check above.
            return false;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            // API 23+ 使用 NetworkCapabilities 检测 VPN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only the active network's transports are examined; a null capabilities result
                // gives false.
                NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            } else {
                // API 21-22 使用传统方式检测 VPN
                NetworkInfo vpnNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                // On API 21 and 22 the result is true only when VPN-type network info exists and
                // reports connected.
                return vpnNetwork != null && vpnNetwork.isConnected();
            }
        } catch (Exception e) {
            // Any exception from the connectivity service is reported as no VPN.
            return false;
        }
    }

    public static boolean isAdbModeEnabled(Context context) {
        if (context == null) {
            return false;
        }
        int i = 0;
        ContentResolver cr = context.getContentResolver();
        // adb_enabled：开发者选项中 USB 调试的总开关
        try (Cursor cursor = cr.query(Settings.Global.CONTENT_URI, new String[]{"name", "value"}, "name=?", new String[]{"adb_enabled"}, null)) {
            // A null cursor or no matching row leaves i at 0, which is reported as disabled;
            // try-with-resources closes a non-null cursor and skips a null one.
            if (null != cursor && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("value");
                if (columnIndex != -1) {
                    // The setting is stored as text: "1" gives 1 and true, and a non-numeric value
                    // throws into the catch, leaving 0.
                    i = Integer.parseInt(cursor.getString(columnIndex));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, BannerLogFormatter.concat("isAdbModeEnabled, error, e  = ", e));
        }
        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "isAdbModeEnabled, adbEnabled = " + i);
        return i > 0;
    }

    /** 返回总物理内存(MB)。获取失败返回 4096。 */
    public static int getTotalMemoryMb(Context ctx) {
        if (ctx == null) return 4096;
        try {
            // A null ActivityManager makes the next call throw, and the Throwable catch turns that
            // into the 4096 fallback.
            android.app.ActivityManager am =
                    (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Shifting right by 20 divides the byte count by 1,048,576 and truncates; for example,
            // 8,589,934,592 bytes gives 8192.
            return (int) (mi.totalMem >> 20);
        } catch (Throwable ignore) {
            return 4096; // 兜底值
        }
    }
}
