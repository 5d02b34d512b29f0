/*
 * Runs TcfManager.handleSharedPreferenceChanged for one preference key as a task, and logs any
 * Throwable instead of letting it reach the thread that runs the task.
 */
package com.vallania.sdk.base.common.metadata;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class SharedPreferenceChangeTask implements Runnable {
  public final String key;
  public final TcfManager listener;

  public SharedPreferenceChangeTask(TcfManager tcfManager, String str) {
    this.listener = tcfManager;
    this.key = str;
  }

  @Override // java.lang.Runnable
  public final void run() {
    try {
      this.listener.handleSharedPreferenceChanged(this.key);
    } catch (Throwable th) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, LogFormatter.format("TcfManager onSharedPreferenceChanged Handle error : ", th));
    }
  }
}
