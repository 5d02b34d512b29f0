/*
 * Hands the Play services binder from onServiceConnected to the thread waiting in
 * AdvertisingIdProvider.getAdvertisingIdInfo, which polls binderQueue for up to timeoutMs.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

public final class GaidServiceConnection implements ServiceConnection {
  /**
   * With capacity one, offer never blocks and drops a binder when one is already waiting.
   */
  public final LinkedBlockingQueue binderQueue = new LinkedBlockingQueue(1);
  public boolean binderTaken = false;
  public final long timeoutMs;

  public GaidServiceConnection(long timeoutMillis) {
    this.timeoutMs = timeoutMillis;
  }

  @Override // android.content.ServiceConnection
  public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    try {
      this.binderQueue.offer(iBinder);
    } catch (Throwable unused) {
    }
  }

  /**
   * Disconnects are ignored; the waiting thread relies on its poll timeout.
   */
  @Override // android.content.ServiceConnection
  public final void onServiceDisconnected(ComponentName componentName) {
  }
}
