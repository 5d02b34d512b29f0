/*
 * Click listener that passes the stored view, not the clicked one, to the wrapped listener; with a
 * null listener, clicks do nothing.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

public final class ClickRelay implements View.OnClickListener {
    public final View view;
    public final View.OnClickListener listener;

    public ClickRelay(View.OnClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override public void onClick(View v) {
        if (listener != null) listener.onClick(view); // pretend click came from the target view
    }
}
