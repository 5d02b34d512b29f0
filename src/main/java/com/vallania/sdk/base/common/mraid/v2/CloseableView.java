package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;

/**
 * Watches the configuration of the app; an orientation change asks the ad to close what it
 * resized.
 */
public abstract class CloseableView extends OrientationWatcher {

    public CloseableView(Context context) {
        super(context);
    }

    @Override
    public final void onOrientationChanged() {
        onCloseRequested();
    }

    public abstract void onCloseRequested();
}
