/*
 * Static helpers that obtain two device identifiers. loadAdvertisingId binds to the Google Play
 * services advertising-ID service and reads the ID synchronously through AdvertisingIdService. If
 * the ID is non-empty, it stores it on the holder's device metadata and in PreferenceStore.
 * fetchAppSetId reaches the App Set client through reflection alone. It delivers the ID
 * asynchronously to the listener via OnSuccessProxyHandler and passes an empty string when the
 * reflective setup fails.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceStore;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

public abstract class AdvertisingIdUtils {

    public static void loadAdvertisingId(final Context context,
                                         final AdIdHolder adIdHolder) {
        AdvertisingIdResult info = null;

        // The service call blocks, so it is only made off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                // Throws NameNotFoundException when the Play Store package is absent, which the
                // outer catch swallows, so no bind is attempted.
                context.getPackageManager().getPackageInfo("com.android.vending", 0);
                final ServiceBinderConnection connection = new ServiceBinderConnection();
                try {
                    final Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
                    intent.setPackage("com.google.android.gms");

                    if (context.bindService(intent, connection, 1)) {
                        final AdvertisingIdService iAdvertisingIdService
                                = new AdvertisingIdService(connection.takeBinder());

                        final String advertisingId
                                = iAdvertisingIdService.getAdvertisingId();
                        iAdvertisingIdService.isLimitAdTrackingEnabled();

                        info = new AdvertisingIdResult(advertisingId, null);
                    }
                } catch (Exception ex) {
                } finally {
                    try {
                        // Unbinding runs after a successful read, a failed bind or an exception
                        // alike; errors from it are ignored.
                        context.unbindService(connection);
                    } catch (Throwable th) {
                    }
                }
            } catch (Exception ex) {
            }
        }
        // info stays null on the main thread or after any failure, giving an empty ID, so nothing
        // is overwritten and earlier cached values remain.
        final String advertisingId = info == null ? "" : info.gaid;
        if (!TextUtils.isEmpty(advertisingId)) {
            adIdHolder.owner.deviceMetaData.cachedDeviceId = advertisingId;
            PreferenceStore.setValue(PreferenceKeys.gaid, advertisingId);
        }
    }

    public static void fetchAppSetId(final Context context, final UserAgentListener userAgentListener) {
        if (context == null) return;
        if (context.getApplicationContext() == null) return;
        final Context applicationContext = context.getApplicationContext();
        try {
            final Class<?> appSetClass = Class.forName("com.google.android.gms.appset.AppSet");
            final Method getClient = appSetClass.getMethod("getClient", Context.class);
            final Object appSetIdClient = Objects.requireNonNull(getClient.invoke(null, applicationContext));
            final Method getAppSetIdInfo = appSetIdClient.getClass().getMethod("getAppSetIdInfo");
            final Object task = getAppSetIdInfo.invoke(appSetIdClient);
            final Class<?> appSetIdInfoClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
            // A dynamic proxy stands in for OnSuccessListener, loaded through that interface's own
            // class loader, so no compile-time reference to it is needed.
            final Object appSetIdInfo = Proxy.newProxyInstance(
                    appSetIdInfoClass.getClassLoader(),
                    new Class[]{appSetIdInfoClass},
                    new OnSuccessProxyHandler(userAgentListener)
            );
            Objects.requireNonNull(task).getClass().getMethod(
                    "addOnSuccessListener", appSetIdInfoClass).invoke(task, appSetIdInfo);
        } catch (Throwable e) {
            // Missing classes or methods, or a null client or task, report an empty key
            // immediately; on success the key arrives later through the proxy.
            userAgentListener.setStoredKey("");
        }
    }
}
