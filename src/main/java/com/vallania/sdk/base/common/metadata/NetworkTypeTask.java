/*
 * Works out the current connection kind from the active network, and for cellular links from the
 * telephony network type, then stores a single state code in the shared
 * NetworkMonitor.connectType. ConnectivityReceiver and DeviceMetadata.getConnectType schedule it
 * through ExecutorManager, and getConnectType reports the stored state minus 2. The context must
 * be non-null; both callers check this before creating the task.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkTypeTask implements Runnable {
    public final NetworkMonitor networkMetaData;
    public final Context context;

    public NetworkTypeTask(NetworkMonitor networkMonitor, Context context) {
        this.networkMetaData = networkMonitor;
        this.context = context;
    }

    @Override
    public final void run() {
        ConnectivityManager connectivityManager = null;
        NetworkInfo networkInfo = null;
        // State 2 is the fallback when there is no connectivity service, no active network or an
        // unlisted network type.
        int connectType = 2;

        if ((connectivityManager =
                (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)) != null)
            networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            int type = networkInfo.getType();
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    connectType = 4;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // Cellular detail needs READ_PHONE_STATE; without it the state is 1, the same
                    // code getConnectType stores for a missing permission, reported as -1.
                    if (context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) == 0) {
                        // State 5 is the generic cellular state. It is kept when the telephony
                        // service is null, the network type is unlisted, or getNetworkType throws.
                        connectType = 5;
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            try {
                                switch (tm.getNetworkType()) {
                                    // The listed types map to states 6, 7, 8 and 9 in the groups
                                    // below; e.g. HSPA gives 7, which getConnectType reports as 5.
                                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    case TelephonyManager.NETWORK_TYPE_CDMA:
                                    case TelephonyManager.NETWORK_TYPE_EDGE:
                                    case TelephonyManager.NETWORK_TYPE_GPRS:
                                    case TelephonyManager.NETWORK_TYPE_IDEN:
                                        connectType = 6;
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    case TelephonyManager.NETWORK_TYPE_HSPA:
                                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    case TelephonyManager.NETWORK_TYPE_UMTS:
                                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                                        connectType = 7;
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_LTE:
                                    case TelephonyManager.NETWORK_TYPE_GSM:
                                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                        connectType = 8;
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_NR:
                                        connectType = 9;
                                        break;
                                    default:
                                        connectType = 5;
                                        break;
                                }
                            } catch (Exception e) {
                                connectType = 5;
                            }
                        }
                    } else {
                        connectType = 1;
                    }
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    // Ethernet is state 3 and Wi-Fi is state 4, so they report as 1 and 2.
                    connectType = 3;
                    break;
                default:
                    connectType = 2;
            }
        }
        // Written once after all branches, so readers of connectType never see an intermediate
        // value from this run.
        networkMetaData.connectType = connectType;
    }
}
