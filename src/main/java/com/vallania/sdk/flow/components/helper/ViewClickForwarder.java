/*
 * Same forwarding as ForwardingClickListener: onClick hands the stored view, not the clicked one,
 * to the wrapped listener, and does nothing when the listener is null.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

public final class ViewClickForwarder implements View.OnClickListener {
    public final View.OnClickListener listener;
    public final View view;

    public ViewClickForwarder(View.OnClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onClick(view);
    }
}
