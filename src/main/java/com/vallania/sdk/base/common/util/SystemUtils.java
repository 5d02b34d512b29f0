package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Device checks under the names the metadata classes use; most forward to {@link DeviceUtils}.
 */
public abstract class SystemUtils {

    public static int getDeviceClass(Context context) {
        return DeviceUtils.getDeviceType(context);
    }

    public static boolean isProxySet() {
        return DeviceUtils.isProxyEnabled();
    }

    public static long getTotalMemory(Context context) {
        return DeviceUtils.getTotalMemoryMb(context);
    }

    /** True when the active network runs over a VPN; false without a context or on errors. */
    public static boolean isVpnActive(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
            NetworkInfo vpn = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            return vpn != null && vpn.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
