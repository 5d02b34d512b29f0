/*
 * Calls onOrientationChanged when the application's configuration reports a new orientation, and
 * ignores other configuration changes. Callbacks start with register and stop only after
 * unregister.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Watches for orientation changes of the application context.
 */
public abstract class OrientationWatcher implements ComponentCallbacks {
    public final Context appContext;
    public int orientation;

    public OrientationWatcher(Context context) {
        // Only the application context is stored and registered, so a passed-in activity is not
        // held here. The starting orientation comes from the context that was given.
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
        final int newOrientation = newConfig.orientation;
        // Compared with the last value seen, so repeated reports of the same orientation fire
        // nothing, while each actual switch fires once.
        if (newOrientation != orientation) {
            this.orientation = newOrientation;
            onOrientationChanged();
        }
    }

    public abstract void onOrientationChanged();

    @Override
    public final void onLowMemory() {
    }
}
