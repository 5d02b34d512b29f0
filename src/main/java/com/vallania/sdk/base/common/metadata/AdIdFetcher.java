/*
 * Reads two device identifiers. fetchGooglePlayAdId binds to the Google Play advertising id
 * service, reads the id synchronously through a client built on the service binder, and then
 * stores any non-empty id both in sdkInfo's device info and in preferences. fetchAppSetId reaches
 * the App Set API only through reflection, so there is no compile-time dependency on it. It
 * receives the id asynchronously through a dynamic-proxy success listener and reports an empty
 * string to the callback when any step throws.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.prefs.PrefsRegistry;
import com.vallania.sdk.base.common.prefs.PrefsWriter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

public abstract class AdIdFetcher {
    public static void fetchGooglePlayAdId(final Context context, final SdkInfo sdkInfo) {
        String googlePlayServicesAdvertisingId = "";
        AdIdResult info = null;

        // The advertising id service must not be bound from the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AdServiceConnection connection = null;

            try {
                // This throws if the Play Store package is not installed, which skips binding and
                // leaves the id empty.
                context.getPackageManager().getPackageInfo("com.android.vending", 0);
                connection = new AdServiceConnection();
                Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
                intent.setPackage("com.google.android.gms");

                // The id is read only when the bind call returns true.
                if (context.bindService(intent, connection, 1)) {
                    AdIdServiceClient client = new AdIdServiceClient(connection.getBinder());
                    String adId = client.getId();
                    client.isLimitAdTrackingEnabled();
                    info = new AdIdResult(adId);
                }
            } catch (Exception ignored) {
            } finally {
                // Unbinding runs for any connection that was created, including when bindService
                // returned false or a later step threw.
                if (connection != null) {
                    context.unbindService(connection);
                }
            }
        }

        if (info != null)
            googlePlayServicesAdvertisingId = info.advertisingId;
        // An empty or missing id leaves both the device info and the stored preference unchanged.
        if (!TextUtils.isEmpty(googlePlayServicesAdvertisingId)) {
            sdkInfo.metaData.deviceInfo.advertisingId = googlePlayServicesAdvertisingId;
            PrefsWriter.put(PrefsRegistry.advertisingId, googlePlayServicesAdvertisingId);
        }
    }

    public static void fetchAppSetId(Context context, final AdIdCallback adIdCallback) {
        // A null context or a null application context returns without ever calling the callback.
        if (context != null && context.getApplicationContext() != null) {
            Context appCtx = context.getApplicationContext();

            try {
                Class<?> appSetClass = Class.forName("com.google.android.gms.appset.AppSet");
                Method getClientMethod = appSetClass.getMethod("getClient", Context.class);
                // requireNonNull turns a null client or a null task into an exception, which the
                // catch below handles.
                Object client = Objects.requireNonNull(getClientMethod.invoke((Object)null, appCtx));
                Method getInfoMethod = client.getClass().getMethod("getAppSetIdInfo");
                Object task = Objects.requireNonNull(getInfoMethod.invoke(client));
                Class<?> successListenerClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
                // The proxy implements OnSuccessListener at runtime, and calls on it go to an
                // AdIdInvocationHandler built around adIdCallback.
                Object listener = Proxy.newProxyInstance(successListenerClass.getClassLoader(), new Class[]{successListenerClass}, new AdIdInvocationHandler(adIdCallback));
                Method addOnSuccessListenerMethod = task.getClass().getMethod("addOnSuccessListener", successListenerClass);
                addOnSuccessListenerMethod.invoke(task, listener);
            } catch (Throwable e) {
                adIdCallback.onResult("");
            }

        }
    }
}
