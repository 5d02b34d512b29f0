/*
 * Loads Play services' AdvertisingIdClient by name and calls its static getAdvertisingIdInfo,
 * returning the info object that the other two callables query.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

public final class AdvertisingIdInfoCallable implements Callable {
  public final Context context;

  public AdvertisingIdInfoCallable(Context context) {
    this.context = context;
  }

  @Override // java.util.concurrent.Callable
  public final Object call() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    // Throws ClassNotFoundException when the library is not in the app, which callWithTimeout
    // turns into null.
    Class<?> cls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
    return cls.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, this.context);
  }
}
