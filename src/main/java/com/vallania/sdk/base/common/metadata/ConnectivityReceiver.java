/*
 * Broadcast fallback for connectivity changes, registered by NetworkMetadata when no network
 * callback could be.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallania.sdk.base.common.executor.ThreadPoolManager;

public final class ConnectivityReceiver extends BroadcastReceiver {
  public final NetworkMetadata metadata;

  public ConnectivityReceiver(NetworkMetadata networkMetadata) {
    this.metadata = networkMetadata;
  }

  @Override // android.content.BroadcastReceiver
  public final void onReceive(Context context, Intent intent) {
    // A null context is skipped because the updater needs it to reach system services.
    if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()) || context == null) {
      return;
    }
    try {
      // onReceive runs on the main thread, so the lookup goes to the light pool; a failed
      // submission is dropped.
      ThreadPoolManager.executeLight(new ConnectTypeUpdater(this.metadata, context), "ZMNetworkMetadata-updateConnectType");
    } catch (Exception unused) {
    }
  }
}
