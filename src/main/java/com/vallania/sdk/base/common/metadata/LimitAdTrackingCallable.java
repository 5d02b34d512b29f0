/*
 * Reads the limit-ad-tracking flag from the info object loaded by AdvertisingIdInfoCallable by
 * calling isLimitAdTrackingEnabled through reflection.
 */
package com.vallania.sdk.base.common.metadata;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

public final class LimitAdTrackingCallable implements Callable {
  public final Object client;

  public LimitAdTrackingCallable(Object obj) {
    this.client = obj;
  }

  @Override // java.util.concurrent.Callable
  public final Object call() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    Object invoke = this.client.getClass().getMethod("isLimitAdTrackingEnabled", new Class[0]).invoke(this.client, new Object[0]);
    // A null or non-Boolean result becomes null, which the collector treats as an unknown flag.
    if (!(invoke instanceof Boolean)) {
      return null;
    }
    return (Boolean) invoke;
  }
}
