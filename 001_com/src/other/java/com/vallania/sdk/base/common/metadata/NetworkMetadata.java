/*
 * Tracks how the device connects. The static methods map the active network to an integer code: 4
 * for Wi-Fi, 3 for Ethernet, 6 to 9 for classified cellular types, 5 for unclassified cellular, 2
 * for none or other, and 0 on an exception. startMonitoring registers for connectivity changes
 * once, preferring a default network callback and falling back to a broadcast receiver. It then
 * hands a ConnectTypeUpdater to TaskExecutor. The volatile fields are shared with the receiver,
 * callback and updater, which all receive this instance.
 */
package com.vallania.sdk.base.common.metadata;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.util.PermissionUtils;

public final class NetworkMetadata {
    /**
     * The default of 0 matches the value getConnectType returns on an exception.
     */
    public volatile int connectType = 0;
    /**
     * Despite its name, this marks that startMonitoring has already run, not that a network is up.
     */
    public volatile boolean connected = false;
    public final ConnectivityReceiver connectivityReceiver;

    public NetworkMetadata() {
        this.connectivityReceiver = new ConnectivityReceiver(this);
    }

    public static int getConnectType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivityManager == null) {
                return 2;
            }
            NetworkInfo activeNetworkInfo;
            int type;
            // On API 23 and later the active Network and its capabilities are used; older versions
            // fall back to the NetworkInfo type.
            if (Build.VERSION.SDK_INT >= 23) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork == null) {
                    return 2;
                }
                return getTypeFromCapabilities(context, connectivityManager.getNetworkCapabilities(activeNetwork));
            }
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                return 2;
            }
            type = activeNetworkInfo.getType();
            // Legacy types: 0 is TYPE_MOBILE, 1 is TYPE_WIFI giving 4, and 9 is TYPE_ETHERNET
            // giving 3; anything else gives 2.
            if (type == 0) {
                return getCellularType(context);
            }
            if (type != 1) {
                if (type != 9) {
                    return 2;
                }
                return 3;
            }
            return 4;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static int getTypeFromCapabilities(Context context, NetworkCapabilities networkCapabilities) {
        if (networkCapabilities == null) {
            return 2;
        }
        // Transports are checked in priority order: Wi-Fi (1) before Ethernet (3) before cellular
        // (0), so a network reporting both Wi-Fi and cellular gives 4.
        if (networkCapabilities.hasTransport(1)) {
            return 4;
        }
        if (networkCapabilities.hasTransport(3)) {
            return 3;
        }
        if (networkCapabilities.hasTransport(0)) {
            return getCellularType(context);
        }
        return 2;
    }

    public static int getCellularType(Context context) {
        // Without a context or the phone-state permission for this API level
        // (READ_BASIC_PHONE_STATE from 33, READ_PHONE_STATE before), the cellular type cannot be
        // read and 5 is returned.
        if (!(context == null || (Build.VERSION.SDK_INT >= 33 ? !PermissionUtils.hasPermission(context, "android.permission.READ_BASIC_PHONE_STATE") : !PermissionUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")))) {
            Object systemService = context.getSystemService("phone");
            if (systemService == null) {
                return 5;
            }
            int dataNetworkType;
            TelephonyManager telephonyManager = (TelephonyManager) systemService;
            try {
                if (Build.VERSION.SDK_INT >= 24) {
                    dataNetworkType = telephonyManager.getDataNetworkType();
                } else {
                    dataNetworkType = telephonyManager.getNetworkType();
                }
            } catch (Exception ignored) {
                return 5;
            }
            // TelephonyManager network types are grouped: GPRS (1) and EDGE (2) give 6, UMTS (3)
            // and HSPA (10) give 7, LTE (13) gives 8, and NR (20) gives 9. Unlisted types,
            // including 0 (unknown), give 5.
            switch (dataNetworkType) {
                case 1:
                case 2:
                case 4:
                case 7:
                case 11:
                case 16:
                    return 6;
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                case 17:
                    return 7;
                case 13:
                    return 8;
                case 20:
                    return 9;
                default:
                    return 5;
            }
        }
        return 5;
    }

    public final void startMonitoring(Context context) {
        // Guards against registering twice. The flag is set before registration, so a registration
        // that fails is not retried on later calls.
        if (!this.connected) {
            if (context == null) {
                context = AppContextHolder.get().getContext();
            }
            if (context != null) {
                // Switching to the application context keeps the registration from being tied to
                // the Activity's lifetime.
                if (context instanceof Activity) {
                    context = context.getApplicationContext();
                }
                this.connected = true;
                boolean callbackRegistered = false;
                // registerDefaultNetworkCallback exists only from API 24, and it also needs
                // ACCESS_NETWORK_STATE.
                if (Build.VERSION.SDK_INT >= 24 && PermissionUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                    try {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                        if (connectivityManager != null) {
                            connectivityManager.registerDefaultNetworkCallback(new DefaultNetworkCallback(this, context));
                            callbackRegistered = true;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // Fall back to the broadcast receiver when no default network callback could be registered
                if (!callbackRegistered) {
                    try {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                        if (Build.VERSION.SDK_INT >= 33) {
                            // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so other apps cannot send
                            // broadcasts to this receiver.
                            context.registerReceiver(this.connectivityReceiver, intentFilter, 4);
                        } else {
                            context.registerReceiver(this.connectivityReceiver, intentFilter);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // Runs whether or not either registration succeeded.
                TaskExecutor.execute(new ConnectTypeUpdater(this, context), "ZMNetworkMetadata-updateConnectType");
            }
        }
    }
}
