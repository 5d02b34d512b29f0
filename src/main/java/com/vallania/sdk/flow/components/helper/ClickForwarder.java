package com.vallania.sdk.flow.components.helper;

import android.view.View;

/**
 * A null listener makes clicks a no-op, and the listener must accept a null target.
 */
public final class ClickForwarder implements View.OnClickListener {

    public final View view;
    public final View.OnClickListener listener;

    public ClickForwarder(View.OnClickListener l, View target) {
        listener = l;
        view = target;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // forward to listener, but pretend click came from the target view
            listener.onClick(view);
        }
    }
}
