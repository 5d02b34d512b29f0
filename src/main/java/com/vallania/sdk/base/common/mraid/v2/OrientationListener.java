package com.vallania.sdk.base.common.mraid.v2;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Listener for Android configuration changes that reports when the screen orientation changes.
 * Must be registered with {@link #register()} and released with {@link #unregister()}.
 */
public abstract class OrientationListener implements ComponentCallbacks {
    public final Context appContext;
    public int orientation;

    public OrientationListener(Context context) {
        // The application context is kept so a registered listener does not hold on to the
        // activity that created it.
        appContext = context.getApplicationContext();
        orientation = context.getResources().getConfiguration().orientation;
    }

    public final void register() {
        appContext.registerComponentCallbacks(this);
    }

    public final void unregister() {
        appContext.unregisterComponentCallbacks(this);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        int orientation = newConfig.orientation;
        // Only an actual orientation change fires the callback. Other configuration changes, such
        // as locale or font scale, are ignored.
        if (orientation != this.orientation) {
            this.orientation = orientation;
            onOrientationChanged();
        }
    }

    @Override
    public final void onLowMemory() { }

    public abstract void onOrientationChanged();
}
