/*
 * Keeps a process-wide list of filter and receiver pairs, and delivers an intent to those whose
 * filter lists its action. Registering, unregistering and sending lock the same list, so they can
 * be called from any thread. sendBroadcast copies the matching receivers under the lock, then
 * posts one main-thread task that calls them in registration order with the application context.
 * Delivery is asynchronous: sendBroadcast returns before any onReceive runs.
 */
package com.vallania.sdk.base.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process broadcasts between the SDK's ad activity and its controllers (what androidx's
 * LocalBroadcastManager does): receivers registered with a filter get the matching intents sent
 * here, on the main thread; nothing leaves the process.
 */
public final class LocalBroadcastHelper {
    private static volatile LocalBroadcastHelper instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final IntentFilter filter;
        final BroadcastReceiver receiver;

        Registration(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private LocalBroadcastHelper(Context appContext) {
        this.appContext = appContext;
    }

    public static LocalBroadcastHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalBroadcastHelper.class) {
                if (instance == null) {
                    // The first caller's context fixes the stored application context for the life
                    // of the process. A null context leaves it null, and receivers then get a null
                    // Context.
                    instance = new LocalBroadcastHelper(context == null ? null : context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void registerReceiver(IntentFilter filter, BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.add(new Registration(filter, receiver));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            // Walking backwards keeps the indexes still to visit valid after a removal. Every
            // registration of this receiver goes, duplicates included.
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).receiver == receiver) {
                    registrations.remove(i);
                }
            }
        }
    }

    /** Delivers the intent to every receiver whose filter matches its action; true if any did. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                // Only the action is matched, not categories or data. A receiver registered twice
                // with matching filters is called twice.
                if (registration.filter != null && registration.filter.hasAction(intent.getAction())) {
                    targets.add(registration.receiver);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        // The snapshot taken above is what gets delivered, so a receiver unregistered after this
        // point still receives this intent.
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                receiver.onReceive(appContext, intent);
            }
        });
        return true;
    }
}
