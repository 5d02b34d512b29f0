/*
 * Recomputes the connection type for a context and stores it on the shared NetworkMetadata.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;

public final class ConnectTypeUpdater implements Runnable {
  public final Context context;
  public final NetworkMetadata metadata;

  public ConnectTypeUpdater(NetworkMetadata networkMetadata, Context context) {
    this.metadata = networkMetadata;
    this.context = context;
  }

  @Override // java.lang.Runnable
  public final void run() {
    Context context = this.context;
    int connectType = NetworkMetadata.getConnectType(context);
    // getConnectType returns 0 only when it throws, so a failed lookup keeps the previous value.
    if (connectType != 0) {
      this.metadata.connectType = connectType;
    }
  }
}
