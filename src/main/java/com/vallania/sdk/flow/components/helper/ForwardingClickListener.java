/*
 * Forwards clicks to the wrapped listener, passing the view stored at construction rather than the
 * view that received the event. A null listener makes clicks do nothing.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

public final class ForwardingClickListener implements View.OnClickListener {
    public final View.OnClickListener listener;
    public final View view;
    public ForwardingClickListener(View.OnClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }
    @Override
    public void onClick(View v) {
        if (listener != null) listener.onClick(view);
    }
}
