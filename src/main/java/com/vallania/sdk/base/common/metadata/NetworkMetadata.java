/*
 * Tracks the device's current connection type as an int code in connectType. The static getters
 * map ConnectivityManager and TelephonyManager state to these codes. registerListeners subscribes
 * once to changes, through a default network callback when possible and otherwise the connectivity
 * broadcast, then schedules a ConnectTypeUpdater to fill in the value. The fields are volatile
 * because callbacks, updaters and readers run on different threads.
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

import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.AppContextHolder;

public final class NetworkMetadata {
  /**
   * Stays 0 until the first successful lookup, because no updater ever stores 0.
   */
  public volatile int connectType = 0;
  public final ConnectivityReceiver receiver = new ConnectivityReceiver(this);
  public volatile boolean registered = false;

  public static int getConnectType(Context context) {
    int type;
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
      if (connectivityManager == null) {
        return 2;
      }
      // API 23 and later read the active network's capabilities; older devices use the deprecated
      // NetworkInfo type.
      if (Build.VERSION.SDK_INT >= 23) {
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
          return 2;
        }
        return getConnectTypeFromCapabilities(context, connectivityManager.getNetworkCapabilities(activeNetwork));
      }
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      if (activeNetworkInfo == null) {
        return 2;
      }
      type = activeNetworkInfo.getType();
      if (type == 0) {
        return getCellularType(context);
      }
      // Legacy types map as follows: TYPE_WIFI (1) to 4, TYPE_ETHERNET (9) to 3 and anything else
      // to 2; TYPE_MOBILE (0) is handled above.
      type = type != 1 ? type != 9 ? 2 : 3 : 4;
      return type;
    } catch (Throwable unused) {
      // Any exception yields 0, which ConnectTypeUpdater ignores.
      return 0;
    }
  }

  public static int getConnectTypeFromCapabilities(Context context, NetworkCapabilities networkCapabilities) {
    if (networkCapabilities == null) {
      return 2;
    }
    // Order matters: a network reporting both Wi-Fi and cellular transports is classed as Wi-Fi,
    // and Ethernet is checked before cellular.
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
    // Without READ_PHONE_STATE this returns 1 instead of calling getNetworkType, which needs that
    // permission.
    if (context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) != 0) {
      return 1;
    }
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
    if (telephonyManager == null) {
      return 5;
    }
    try {
      // Network types are grouped into codes 6, 7, 8 (type 13, LTE) and 9 (type 20, NR); unlisted
      // types and failures give 5.
      switch (telephonyManager.getNetworkType()) {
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
    } catch (Exception unused) {
      return 5;
    }
  }


  /**
   * registered is set before any attempt, so later calls return at once even if every registration
   * failed. A null context falls back to the app-wide holder, and an Activity is swapped for its
   * application context so the registration does not hold the activity.
   */
  public final void registerListeners(Context context) {
    if (this.registered) {
      return;
    }
    if (context == null) {
      context = AppContextHolder.getInstance().getContext();
    }
    if (context == null) {
      return;
    }
    if (context instanceof Activity) {
      context = context.getApplicationContext();
    }
    this.registered = true;
    boolean callbackRegistered = false;
    // The default network callback needs API 24 and ACCESS_NETWORK_STATE; otherwise, or if
    // registering throws, callbackRegistered stays false.
    if (Build.VERSION.SDK_INT >= 24 && context.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) == 0) {
      try {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null) {
          connectivityManager.registerDefaultNetworkCallback(new ConnectivityNetworkCallback(this, context));
          callbackRegistered = true;
        }
      } catch (Throwable unused) {
      }
    }
    // Fall back to the connectivity broadcast when no network callback could be registered
    if (!callbackRegistered) {
      try {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        if (Build.VERSION.SDK_INT >= 33) {
          // Flag 4 is RECEIVER_NOT_EXPORTED, passed on API 33 and later.
          context.registerReceiver(this.receiver, intentFilter, 4);
        } else {
          context.registerReceiver(this.receiver, intentFilter);
        }
      } catch (Throwable unused2) {
      }
    }
    // Sets connectType right away rather than waiting for the first change event.
    ThreadPoolManager.executeLight(new ConnectTypeUpdater(this, context), "ZMNetworkMetadata-updateConnectType");
  }
}
