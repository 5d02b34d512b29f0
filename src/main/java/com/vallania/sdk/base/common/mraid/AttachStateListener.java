package com.vallania.sdk.base.common.mraid;

import android.view.View;
import android.widget.RelativeLayout;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final RelativeLayout layout;
    public final MraidComponent owner;

    public AttachStateListener(MraidComponent owner, RelativeLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override public final void onViewAttachedToWindow(View view) {
        // nothing to do on attach
    }

    /**
     * Unregisters on the first detach, so a later re-attach of the layout is not observed.
     */
    @Override public final void onViewDetachedFromWindow(View view) {
        this.layout.removeOnAttachStateChangeListener(this);
    }
}
