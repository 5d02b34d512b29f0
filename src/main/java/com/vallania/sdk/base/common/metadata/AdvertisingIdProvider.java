/*
 * Holds the static helpers behind advertising id and app set id collection. getAdvertisingIdInfo
 * binds the Play services identifier service and waits for its binder through a
 * GaidServiceConnection. It then reads two values with raw Parcel transactions and unbinds
 * whatever happens. callWithTimeout runs the reflective callables with a deadline on one shared
 * single-thread pool. obtainAppSetId walks the AppSet client and the Tasks API by reflection.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AdvertisingIdProvider {
  private static final String ADVERTISING_ID_INTERFACE_TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
  private static final String GAID_COLLECT_THREAD_PREFIX = "vallania-gaid-collect-";
  private static final String GAID_LIB_THREAD_PREFIX = "vallania-gaid-lib-";
  private static final String GOOGLE_APP_SET_INTERFACE = "com.google.android.gms.appset.AppSet";
  private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
  private static final String GOOGLE_PLAY_SERVICE_INTENT = "com.google.android.gms.ads.identifier.service.START";
  private static final String GOOGLE_PLAY_SERVICE_PACKAGE = "com.google.android.gms";
  private static final String GOOGLE_TASKS_INTERFACE = "com.google.android.gms.tasks.Tasks";
  private static final String GOOGLE_TASK_INTERFACE = "com.google.android.gms.tasks.Task";
  public static final ThreadPoolExecutor gaidExecutor;
  public static final ThreadPoolExecutor collectExecutor;
  private static final TimeUnit ADVERTISING_ID_INFO_BINDER_TIMEOUT_UNIT = TimeUnit.MILLISECONDS;

  static {
    TimeUnit timeUnit = TimeUnit.SECONDS;
    // Each pool has one thread and an unbounded queue, so its tasks run one after another; letting
    // the core thread time out ends it after 60 s idle.
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 60L, timeUnit, new LinkedBlockingQueue(), new NamedThreadFactory(GAID_LIB_THREAD_PREFIX));
    threadPoolExecutor.allowCoreThreadTimeOut(true);
    gaidExecutor = threadPoolExecutor;
    ThreadPoolExecutor threadPoolExecutor2 = new ThreadPoolExecutor(1, 1, 60L, timeUnit, new LinkedBlockingQueue(), new NamedThreadFactory(GAID_COLLECT_THREAD_PREFIX));
    threadPoolExecutor2.allowCoreThreadTimeOut(true);
    collectExecutor = threadPoolExecutor2;
  }

  /** The names the 2.0.7.2 DeviceMetaData uses for the two pools. */
  public static final ThreadPoolExecutor THREAD_POOL = gaidExecutor;
  public static final ThreadPoolExecutor EXECUTOR = collectExecutor;

  // Reads the advertising id and the limit-ad-tracking flag straight from the Play services binder;
  // failures are passed on to the caller unchanged.
  public static AdvertisingIdResult getAdvertisingIdInfo(Context context, long timeoutMillis) {
    try {
      // getPackageInfo throws NameNotFoundException when that package is absent, and the exception
      // reaches the caller through sneakyThrow.
      context.getPackageManager().getPackageInfo(GOOGLE_PLAY_PACKAGE, 0);
      GaidServiceConnection gaidServiceConnection = new GaidServiceConnection(timeoutMillis);
      Intent intent = new Intent(GOOGLE_PLAY_SERVICE_INTENT);
      intent.setPackage(GOOGLE_PLAY_SERVICE_PACKAGE);
      boolean bound;
      try {
        // Flag 1 is BIND_AUTO_CREATE; unbinding after a throwing or false bindService keeps the
        // connection from staying registered.
        bound = context.bindService(intent, gaidServiceConnection, 1);
      } catch (Exception e) {
        unbindQuietly(context, gaidServiceConnection);
        throw e;
      }
      if (!bound) {
        unbindQuietly(context, gaidServiceConnection);
        return null;
      }
      try {
        // The flag lets a connection's binder be taken at most once.
        if (gaidServiceConnection.binderTaken) {
          throw new IllegalStateException("Binder already retrieved");
        }
        gaidServiceConnection.binderTaken = true;
        // Blocks up to timeoutMs for onServiceConnected to offer the binder; null means the
        // service did not connect in time, and the finally still unbinds.
        IBinder iBinder = (IBinder) gaidServiceConnection.binderQueue.poll(gaidServiceConnection.timeoutMs, ADVERTISING_ID_INFO_BINDER_TIMEOUT_UNIT);
        if (iBinder == null) {
          return null;
        }
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        String readString;
        try {
          obtain.writeInterfaceToken(ADVERTISING_ID_INTERFACE_TOKEN);
          iBinder.transact(1, obtain, obtain2, 0);
          // readException rethrows any failure the service wrote into the reply before the string
          // is read.
          obtain2.readException();
          readString = obtain2.readString();
        } finally {
          obtain2.recycle();
          obtain.recycle();
        }
        Boolean limitAdTracking = null;
        int i = 1;
        // The flag read has its own catch, so its failure leaves limitAdTracking null while the id
        // is still returned.
        try {
          Parcel obtain3 = Parcel.obtain();
          Parcel obtain4 = Parcel.obtain();
          boolean readInt;
          try {
            obtain3.writeInterfaceToken(ADVERTISING_ID_INTERFACE_TOKEN);
            obtain3.writeInt(i);
            iBinder.transact(2, obtain3, obtain4, 0);
            obtain4.readException();
            // Any non-zero int counts as true.
            readInt = obtain4.readInt() != 0;
          } finally {
            obtain4.recycle();
            obtain3.recycle();
          }
          limitAdTracking = Boolean.valueOf(readInt);
        } catch (Throwable unused) {
        }
        return new AdvertisingIdResult(readString, limitAdTracking);
      } finally {
        unbindQuietly(context, gaidServiceConnection);
      }
    } catch (Throwable th) {
      // sneakyThrow lets checked exceptions leave a method that declares none; the collector
      // catches every Throwable around its calls.
      throw sneakyThrow(th);
    }
  }

  /**
   * Unbind errors, such as a connection that is not registered, are logged and dropped so they
   * cannot replace the real result or exception.
   */
  public static void unbindQuietly(Context context, GaidServiceConnection gaidServiceConnection) {
    try {
      context.unbindService(gaidServiceConnection);
    } catch (Throwable th) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[AdvertisingIdProvider] unbindService failed: ", th));
    }
  }

  /**
   * Runs the callable on the single gaidExecutor thread and waits up to timeoutMillis. On timeout the task
   * is cancelled with interruption. A timeout or any failure returns null.
   */
  public static Object callWithTimeout(Callable callable, long timeoutMillis) {
    // With one pool thread, the deadline also covers time spent queued behind earlier tasks.
    Future submit = gaidExecutor.submit(callable);
    try {
      return submit.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (TimeoutException unused) {
      // cancel(true) keeps a task that has not started from running, or interrupts its thread if
      // it has.
      submit.cancel(true);
    } catch (Throwable unused2) {
    }
    return null;
  }


  /**
   * Calls saveMetaValue exactly once on every path: empty for a missing context, the main thread
   * or any failure, otherwise the id string.
   */
  public static void obtainAppSetId(Context context, MetaPrefSaver metaPrefSaver) {
    if (context != null && context.getApplicationContext() != null) {
      // Tasks.await below blocks the calling thread for up to 30 s, so the main thread is refused.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdvertisingIdProvider] obtainAppSetId cannot run on main thread");
        metaPrefSaver.saveMetaValue("");
        return;
      }
      Context applicationContext = context.getApplicationContext();
      String str = "";
      try {
        Object invoke = Class.forName(GOOGLE_APP_SET_INTERFACE).getMethod("getClient", Context.class).invoke(null, applicationContext);
        // requireNonNull turns a null client or task into an exception that the catch logs,
        // leaving the result empty.
        Object invoke2 = Objects.requireNonNull(invoke).getClass().getMethod("getAppSetIdInfo", new Class[0]).invoke(invoke, new Object[0]);
        Class<?> taskClass = Class.forName(GOOGLE_TASK_INTERFACE);
        Method awaitMethod = Class.forName(GOOGLE_TASKS_INTERFACE).getMethod("await", taskClass, Long.TYPE, TimeUnit.class);
        Object invoke3 = awaitMethod.invoke(null, Objects.requireNonNull(invoke2), 30000L, TimeUnit.MILLISECONDS);
        if (invoke3 != null) {
          Object invoke4 = invoke3.getClass().getMethod("getId", new Class[0]).invoke(invoke3, new Object[0]);
          // A null or non-String id keeps the empty string.
          if (invoke4 instanceof String) {
            str = (String) invoke4;
          }
        }
      } catch (Throwable th) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[AdvertisingIdProvider] obtainAppSetId failed: ", th));
      }
      metaPrefSaver.saveMetaValue(str);
      return;
    }
    metaPrefSaver.saveMetaValue("");
  }

  /**
   * The unchecked cast to T is erased at runtime, so the throwable is rethrown as is and no
   * RuntimeException is ever returned; callers write throw sneakyThrow(th) to satisfy the
   * compiler.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

}
