/*
 * Hosts ad components in a full-screen, title-less activity and reports each lifecycle step as a
 * broadcast tagged with the identifier from its launch intent. onCreate builds one root
 * FrameLayout, registers the instance in AdActivityRegistry and AdActivityTracker, and installs a
 * back callback; onDestroy undoes those registrations. Back presses, from onKeyDown or the back
 * callback, go first to the back-press interceptors, newest first, and then to the component set
 * through setActiveComponent. The extras map travels with every lifecycle broadcast and carries
 * the latest configuration.
 */
package com.vallania.sdk.flow.components;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.BaseBroadcastReceiver;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.BackCallbackRegistry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AdActivity serves as the container for ad components.
 * It runs full screen without a title bar and broadcasts its lifecycle events.
 */
public class AdActivity extends Activity {

    /**
     * Callback for components that want to consume hardware-Back before the
     * active component handles it. Instances are kept in {@link #backPressInterceptors}.
     */
    public interface BackPressInterceptor {
        /**
         * Called when the user presses hardware-Back. Return {@code true} to consume
         * the event; return {@code false} to let the normal handling proceed.
         */
        boolean handleBack();
    }

    public FrameLayout rootLayout;
    /** rootLayout under the names the end card and video containers read. */
    public FrameLayout rootContainer, contentView, contentLayout;
    public BaseViewComponent activeComponent;
    /**
     * -1 means no identifier was supplied; broadcastLifecycle sends nothing unless the id is
     * positive, so 0 also sends nothing.
     */
    public long broadcastId = -1;
    /**
     * Passed unchanged with every lifecycle broadcast, so a value stored here also reaches all
     * later broadcasts.
     */
    public final ConcurrentHashMap<String, Object> extras = new ConcurrentHashMap<>();
    public final CopyOnWriteArrayList<BackPressInterceptor> backPressInterceptors =
            new CopyOnWriteArrayList<>();
    // Liveness flag read through isAlive().
    public volatile boolean alive = true;
    /**
     * Holds the token returned by registerBackCompat; onDestroy passes it back to unregister the
     * same callback and then clears it.
     */
    public Object insetsToken;

    public final boolean isAlive() {
        return alive;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AdActivity] onCreate");
            // When restored from saved state the activity asks to finish, but the setup below
            // still runs, so it is registered and broadcasts until onDestroy.
            if (savedInstanceState != null) {
                finish();
            }
            // requestWindowFeature must come before setContentView, which is why the window is
            // configured first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            rootLayout = new FrameLayout(this);
            rootContainer = contentView = contentLayout = rootLayout;
            setContentView(rootLayout);

            // isAlive is passed as a method reference so the insets applier can check liveness
            // later, not only at install time.
            RootBottomInsetsApplier.install(rootLayout, this::isAlive, true);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity", VideoLogFormatter.format("[AdActivity] onCreate to execute  failed :", e));
            // A failure while building the layout returns before any registration, so such an
            // instance is never put in the registry or tracker and sends no created broadcast.
            return;
        }
        try {
            broadcastId = getIntent().getLongExtra("broadcastIdentifier", -1L);
        } catch (Throwable throwable) {
            broadcastId = -1;
        }
        try {
            // Register in instance registry
            AdActivityRegistry.activities.put(broadcastId, this);
            // Install system-wide lifecycle tracker (idempotent).
            AdActivityTracker.install(getApplication());
            // Add to tracked list (avoid duplicates)
            boolean found = false;
            // The scan keeps a single row per instance, since the tracker's own created-callback
            // may already have added this activity.
            for (java.lang.ref.WeakReference<AdActivity> weakRef : AdActivityTracker.trackedActivities) {
                AdActivity activity = weakRef.get();
                if (activity == this) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                AdActivityTracker.trackedActivities.add(new java.lang.ref.WeakReference<>(this));
            }
            // Register the system back callback.
            insetsToken = BackCallbackRegistry.registerBackCompat(this, this::handleBackInvoked);
            // Sent last, so listeners reacting to created can already find this instance in
            // AdActivityRegistry.
            broadcastLifecycle("com.dravivan.action.adactivity.created");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity", VideoLogFormatter.format("[AdActivity] onCreate to execute  failed :", e));
        }
    }

    /**
     * Sets the current component that should react to key events (e.g., Back).
     * When releasePreviousOnReplace is set, the replaced component is reset first.
     */
    public final void setActiveComponent(BaseViewComponent component, boolean releasePreviousOnReplace) {
        try {
            BaseViewComponent prev = activeComponent;
            // A component passed again as its own replacement is not reset; a null previous
            // component or a false flag also skips the reset.
            if (releasePreviousOnReplace && prev != null && prev != component) {
                try {
                    prev.reset();
                } catch (Throwable t) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [AdActivity] release superseded component failed: " + t);
                }
            }
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [AdActivity] setCurrentActiveComponent guard failed: ", t));
        }
        // Assigned outside both try blocks, so the new component is set even when resetting the
        // old one throws.
        activeComponent = component;
    }

    @Override
    public final void onResume() {
        super.onResume();
        broadcastLifecycle("com.dravivan.action.adactivity.resumed");
    }

    @Override
    public final void onStart() {
        super.onStart();
        broadcastLifecycle("com.dravivan.action.adactivity.started");
    }

    @Override
    public final void onPause() {
        super.onPause();
        broadcastLifecycle("com.dravivan.action.adactivity.paused");
    }

    @Override
    public final void onStop() {
        super.onStop();
        broadcastLifecycle("com.dravivan.action.adactivity.stopped");
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Stored before broadcasting so the configurationChanged broadcast carries the new
            // configuration in its extras.
            extras.put("ad_activity_configuration", newConfig);

            broadcastLifecycle("com.dravivan.action.adactivity.configurationChanged");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity", VideoLogFormatter.format("[AdActivity] onConfigurationChanged to execute  failed :", e));
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // Remove this activity and cleared references from the tracked list.
            java.util.Iterator<java.lang.ref.WeakReference<AdActivity>> it =
                    AdActivityTracker.trackedActivities.iterator();
            // The CopyOnWriteArrayList iterator walks a snapshot, so removing through the list
            // inside the loop is allowed; removal through the iterator is not supported.
            while (it.hasNext()) {
                java.lang.ref.WeakReference<AdActivity> weakRef = it.next();
                AdActivity activity = weakRef.get();
                if (activity == null || activity == this) {
                    AdActivityTracker.trackedActivities.remove(weakRef);
                }
            }
            BackCallbackRegistry.unregisterBackCompat(this, insetsToken);
            insetsToken = null;
            backPressInterceptors.clear();
            // Destroyed is broadcast before the registry entry is removed, so listeners still see
            // the instance registered under broadcastId.
            broadcastLifecycle("com.dravivan.action.adactivity.destroyed");

            AdActivityRegistry.activities.remove(broadcastId);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity", VideoLogFormatter.format("[AdActivity] onDestroy to execute  failed :", e));
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // Interceptors get the first chance; the active component decides only when none
                // of them consumes the press.
                if (dispatchBackPress()) {
                    return true;
                }
                BaseViewComponent component = activeComponent;
                if (component != null) {
                    // With an active component its isBlocking result is returned directly, so the
                    // default back handling in super.onKeyDown is skipped whenever a component is
                    // set.
                    return component.isBlocking();
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity", VideoLogFormatter.format("[AdActivity] onKeyDown to execute  failed :", e));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void handleBackInvoked() {
        try {
            if (dispatchBackPress()) {
                return;
            }
            BaseViewComponent component = activeComponent;
            // With no component the back press simply closes the activity; with one, isBlocking is
            // called and the activity is not finished here.
            if (component == null) {
                finish();
                return;
            }
            component.isBlocking();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity", VideoLogFormatter.format("[AdActivity] onBackInvoked to execute  failed :", e));
        }
    }

    /**
     * Walks registered interceptors in LIFO order and returns {@code true}
     * the first time one consumes the back-press.
     */
    public final boolean dispatchBackPress() {
        // Copying to an array first means interceptors added or removed during dispatch do not
        // affect this pass. With A and B registered in that order, B is asked first, and A is
        // asked only if B returns false or throws.
        Object[] snapshot = backPressInterceptors.toArray();
        for (int i = snapshot.length - 1; i >= 0; i--) {
            try {
                if (((BackPressInterceptor) snapshot[i]).handleBack()) {
                    return true;
                }
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [AdActivity] back interceptor failed: ", t));
            }
        }
        return false;
    }

    public final void broadcastLifecycle(String action) {
        try {
            if (broadcastId > 0) {
                BaseBroadcastReceiver.sendBroadcastAction(this, broadcastId, action, extras);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity", VideoLogFormatter.format("[AdActivity] broadcast to execute  failed :", e));
        }
    }

}
