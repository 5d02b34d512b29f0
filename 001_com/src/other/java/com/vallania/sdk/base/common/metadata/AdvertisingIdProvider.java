/*
 * Static helpers that read advertising identifiers without a compile-time dependency on Play
 * Services. queryGaidService binds the identifier service and talks to its binder with raw Parcel
 * transactions. runWithTimeout runs a Callable on a single-thread pool and gives up after a
 * deadline. loadAppSetId calls the AppSet API by reflection and reports through AppSetIdCallback.
 * Every method blocks, which is why AdvertisingIdCollector runs them off the main thread.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefWriter;
import com.vallania.sdk.base.common.prefs.Prefs;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AdvertisingIdProvider {
    /**
     * One core and one max thread with an unbounded queue, so submitted tasks run one at a time in
     * order; a task still running after its caller's timeout delays the next one.
     */
    public static final ThreadPoolExecutor libExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("vallania-gaid-lib-"));
    public static final ThreadPoolExecutor collectExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("vallania-gaid-collect-"));

    static {
        // Lets idle pool threads exit after the 60 second keep-alive instead of staying alive for
        // the life of the process.
        libExecutor.allowCoreThreadTimeOut(true);
        collectExecutor.allowCoreThreadTimeOut(true);
    }

    public static AdvertisingIdResult queryGaidService(Context context, long timeoutMillis) {
        try {
            // Throws NameNotFoundException when the Play Store package is not installed;
            // sneakyThrow passes it to the caller unchecked.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            GaidServiceConnection connection = new GaidServiceConnection(timeoutMillis);
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            boolean added;
            try {
                // Each failure path below unbinds before leaving, so an error does not leave the
                // connection bound.
                added = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                unbindGaidService(context, connection);
                throw e;
            }
            if (!added) {
                unbindGaidService(context, connection);
                return null;
            }
            AdvertisingIdResult advertisingIdResult;
            try {
                // The binder queue may be polled only once per connection; a second attempt fails
                // fast.
                if (connection.binderRetrieved) {
                    throw new IllegalStateException("Binder already retrieved");
                }
                connection.binderRetrieved = true;
                // Waits up to timeoutMillis for a binder; a timeout gives null, which the caller
                // treats as a failed attempt.
                IBinder binder = (IBinder) connection.binderQueue.poll(connection.timeoutMillis, TimeUnit.MILLISECONDS);
                if (binder == null) {
                    advertisingIdResult = null;
                } else {
                    String gaid;
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // Transaction 1 sends only the interface token; the reply carries a
                        // possible remote exception followed by the id string.
                        binder.transact(1, data, reply, 0);
                        reply.readException();
                        gaid = reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                    // The limit-ad-tracking flag is optional; failures leave it null
                    Boolean limitAdTracking = null;
                    try {
                        Parcel limitData = Parcel.obtain();
                        Parcel limitReply = Parcel.obtain();
                        boolean limited;
                        try {
                            limitData.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                            // Transaction 2 takes an int argument of 1 and replies with an int,
                            // where any nonzero value is read as true.
                            limitData.writeInt(1);
                            binder.transact(2, limitData, limitReply, 0);
                            limitReply.readException();
                            limited = limitReply.readInt() != 0;
                        } finally {
                            limitReply.recycle();
                            limitData.recycle();
                        }
                        limitAdTracking = Boolean.valueOf(limited);
                    } catch (Throwable ignored) {
                    }
                    advertisingIdResult = new AdvertisingIdResult(gaid, limitAdTracking);
                }
            } catch (Throwable th) {
                unbindGaidService(context, connection);
                throw th;
            }
            // Unbinds on success too; the result is already built, so no binder calls follow.
            unbindGaidService(context, connection);
            return advertisingIdResult;
        } catch (Throwable th) {
            // Rethrows the original throwable, checked or not, to the caller unchanged.
            throw sneakyThrow(th);
        }
    }

    public static void unbindGaidService(Context appContext, GaidServiceConnection gaidServiceConnection) {
        try {
            appContext.unbindService(gaidServiceConnection);
        } catch (Throwable ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[AdvertisingIdProvider] unbindService failed: ", ex));
        }
    }

    /**
     * Returns the callable's result, or null on timeout, interruption or any failure inside the
     * callable; on timeout the task is cancelled with interruption. The wait also counts time
     * spent queued behind earlier tasks.
     */
    public static Object runWithTimeout(Callable<?> callable, long timeoutMillis) {
        Future future = libExecutor.submit(callable);
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
        } catch (Throwable th) {
            // any other failure is reported as a null result
        }
        return null;
    }

    public static void loadAppSetId(Context context, AppSetIdCallback callback) {
        // Every path ends with exactly one onResult call, using "" when the id cannot be read.
        if (context == null || context.getApplicationContext() == null) {
            callback.onResult("");
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdvertisingIdProvider] obtainAppSetId cannot run on main thread");
            callback.onResult("");
            return;
        }
        String appSetId = "";
        int scope = 0;
        try {
            Context context2 = context.getApplicationContext();
            // When the AppSet classes are absent, ClassNotFoundException lands in the outer catch
            // and "" is reported.
            Class appSetClass = Class.forName("com.google.android.gms.appset.AppSet");
            Method getClient = appSetClass.getMethod("getClient", new Class[]{Context.class});
            Object appSetClient = Objects.requireNonNull(getClient.invoke(null, new Object[]{context2}));
            Method getAppSetIdInfo = appSetClient.getClass().getMethod("getAppSetIdInfo", new Class[0]);
            Object task = getAppSetIdInfo.invoke(appSetClient, new Object[0]);
            Class taskClass = Class.forName("com.google.android.gms.tasks.Task");
            Method await = Class.forName("com.google.android.gms.tasks.Tasks").getMethod("await", new Class[]{taskClass, Long.TYPE, TimeUnit.class});
            // Blocks up to 30000 ms for the Task to complete.
            Object result = await.invoke(null, new Object[]{Objects.requireNonNull(task), Long.valueOf(30000), TimeUnit.MILLISECONDS});
            if (result != null) {
                Method getId = result.getClass().getMethod("getId", new Class[0]);
                Object id = getId.invoke(result, new Object[0]);
                if (id instanceof String) {
                    appSetId = (String) id;
                }
                // The scope is read in its own try, so a failure here still keeps the id already
                // read.
                try {
                    Method getScope = result.getClass().getMethod("getScope", new Class[0]);
                    Object scopeVal = getScope.invoke(result, new Object[0]);
                    if (scopeVal instanceof Integer) {
                        int s = (Integer) scopeVal;
                        // Only scopes 1 and 2 are accepted; any other value leaves scope at 0.
                        if (s == 1 || s == 2) {
                            scope = s;
                        }
                    }
                } catch (Throwable e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[AdvertisingIdProvider] readAppSetScope failed: ", e));
                }
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[AdvertisingIdProvider] obtainAppSetId failed: ", e));
        }
        callback.onResult(appSetId);
        // The scope is stored in sdkMetadata and persisted only with a non-empty id, e.g. id ""
        // with scope 2 stores nothing.
        if (!TextUtils.isEmpty(appSetId) && (scope == 1 || scope == 2)) {
            if (scope == 1 || scope == 2) {
                callback.sdkMetadata.appSetScope = scope;
                PrefWriter.write(Prefs.APP_SET_SCOPE, Integer.valueOf(scope));
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown as it is. Declaring a
        // RuntimeException return type lets callers write throw sneakyThrow(th).
        throw (T) thrown;
    }
}
