package com.vallania.sdk.flow.components;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Bundle;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide tracker of live {@link AdActivity} instances.
 * <p>
 * This tracker watches AdActivity lifecycle directly via
 * {@link Application.ActivityLifecycleCallbacks} and keeps weak
 * references to live AdActivity instances.
 */
public final class AdActivityTracker {

    /**
     * Live AdActivity set. Entries are added in {@link AdActivity#onCreate}
     * and removed in {@link AdActivity#onDestroy} (and by this tracker's
     * destroy callback). CopyOnWriteArrayList keeps reads lock-free.
     */
    public static final CopyOnWriteArrayList<WeakReference<AdActivity>> trackedActivities =
            new CopyOnWriteArrayList<>();

    /**
     * A single static instance, so the install guard can ensure it is registered only once.
     */
    public static final ActivityLifecycleCallbacks lifecycleCallbacks =
            new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Activities of any other type are ignored.
                    if (!(activity instanceof AdActivity)) {
                        return;
                    }
                    // Dedup: AdActivity's own onCreate also adds itself —
                    // we accept either writer but never duplicate rows.
                    for (WeakReference<AdActivity> ref : trackedActivities) {
                        if (ref.get() == activity) {
                            return;
                        }
                    }
                    trackedActivities.add(new WeakReference<>((AdActivity) activity));
                }

                @Override
                public void onActivityStarted(Activity activity) { /* no-op */ }

                @Override
                public void onActivityResumed(Activity activity) { /* no-op */ }

                @Override
                public void onActivityPaused(Activity activity) { /* no-op */ }

                @Override
                public void onActivityStopped(Activity activity) { /* no-op */ }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) { /* no-op */ }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Drop the entry of the destroyed activity and any cleared references.
                    for (WeakReference<AdActivity> ref : trackedActivities) {
                        AdActivity tracked = ref.get();
                        if (tracked == null || tracked == activity) {
                            trackedActivities.remove(ref);
                        }
                    }
                }
            };

    /**
     * Volatile so the unlocked fast-path check in install sees a completed registration.
     */
    public static volatile boolean installed = false;

    /**
     * Install the lifecycle callbacks on the application context. Safe to
     * call any number of times; only the first successful call takes effect.
     */
    public static void install(Context context) {
        // Double-checked: the cheap read skips the lock once installed, and the second check
        // inside the lock stops two callers from both registering.
        if (installed || context == null) return;
        synchronized (AdActivityTracker.class) {
            if (installed) return;
            try {
                Context appCtx = context.getApplicationContext();
                // When no Application is found or registration throws, installed stays false, so a
                // later call can try again.
                if (appCtx instanceof Application) {
                    ((Application) appCtx).registerActivityLifecycleCallbacks(lifecycleCallbacks);
                    installed = true;
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [AdActivityTracker] install skipped, not an Application context");
                }
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [AdActivityTracker] install failed: " + t);
            }
        }
    }
}
