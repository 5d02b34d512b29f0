/*
 * Reads the advertising id from an info object by calling its public no-argument getId method
 * through reflection.
 */
package com.vallania.sdk.base.common.metadata;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

public final class AdvertisingIdCallable implements Callable {
  public final Object client;

  public AdvertisingIdCallable(Object obj) {
    this.client = obj;
  }

  @Override // java.util.concurrent.Callable
  public final Object call() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    Object invoke = this.client.getClass().getMethod("getId", new Class[0]).invoke(this.client, new Object[0]);
    // A null or non-String result yields null instead of a ClassCastException.
    if (!(invoke instanceof String)) {
      return null;
    }
    return (String) invoke;
  }
}
