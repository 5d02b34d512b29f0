/*
 * Keeps NetworkMetadata.connectType in step with the default network through ConnectivityManager
 * callbacks, registered by NetworkMetadata.registerListeners when it can.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class ConnectivityNetworkCallback extends ConnectivityManager.NetworkCallback {
  public final Context context;
  public final NetworkMetadata metadata;

  public ConnectivityNetworkCallback(NetworkMetadata networkMetadata, Context context) {
    this.metadata = networkMetadata;
    this.context = context;
  }

  @Override // android.net.ConnectivityManager.NetworkCallback
  public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
    try {
      // Errors are swallowed so the callback thread never sees them, and the previous value stays.
      this.metadata.connectType = NetworkMetadata.getConnectTypeFromCapabilities(this.context, networkCapabilities);
    } catch (Throwable unused) {
    }
  }

  @Override // android.net.ConnectivityManager.NetworkCallback
  public final void onLost(Network network) {
    // 2 is the same value getConnectType gives when there is no active network.
    this.metadata.connectType = 2;
  }
}
