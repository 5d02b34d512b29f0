/*
 * Listens for connectivity-change broadcasts. For each one with a non-null context, it schedules a
 * NetworkTypeTask on the light executor to recompute the shared NetworkMonitor's connectType.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallania.sdk.base.common.executor.ExecutorManager;

public final class ConnectivityReceiver extends BroadcastReceiver {
    public final NetworkMonitor networkMetaData;

    public ConnectivityReceiver(NetworkMonitor metaData) {
        this.networkMetaData = metaData;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()) && context != null) {
            try {
                // Scheduling failures are swallowed, so the previous connectType stays until the
                // next broadcast or getConnectType call.
                ExecutorManager.executeLight(new NetworkTypeTask(networkMetaData, context), "ZMNetworkMetadata-updateConnectType");
            } catch (Exception ignored) {
            }
        }

    }
}
